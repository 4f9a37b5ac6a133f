/*
 * Adds no members; it only carries MessageAdapterBase's adapterType and the BaseModel base.
 */
package com.meiqia.client.model;

public class EntityBase extends MessageAdapterBase {
}
