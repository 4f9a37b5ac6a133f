/*
 * Empty class with no fields or methods; instances carry no data.
 */
package com.meiqia.client.model.event;

public class UpdateCustomField {
}
