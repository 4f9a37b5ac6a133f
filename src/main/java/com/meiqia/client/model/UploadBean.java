/*
 * Upload result: a success flag with audio and photo URL and key pairs.
 */
package com.meiqia.client.model;

public class UploadBean {

	public boolean success;
	public String audio_url;
	public String audio_key;
	public String photo_url;
	public String photo_key;

}
