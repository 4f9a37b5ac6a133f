/*
 * An ArrayList of Integer values that adds no members of its own.
 */
package com.meiqia.client.stroage.model;

import java.util.ArrayList;

public class TagList extends ArrayList<Integer> {
}
