package com.mivorio.dev614544.app620622;

/** A lookup whose data could not be had or read; id is the address that was looked up. */
public class MetadataException extends Exception {

	public final String id;

	public MetadataException(String id, Throwable cause) {
		super(id, cause);
		this.id = id;
	}
}
