package com.meiqia.client.model;

/**
 * 企业 (ent of the logged-agents reply). No member is read yet.
 */
public class Enterprise {
}
