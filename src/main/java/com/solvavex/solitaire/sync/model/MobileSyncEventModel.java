package com.solvavex.solitaire.sync.model;

/**
 * One row of the sync event queue: a counter name, the amount added and when it happened.
 */
public class MobileSyncEventModel {
	public String event;
	public float value;
	public long timestamp;

	public MobileSyncEventModel() {
	}

	public MobileSyncEventModel(String event, float value) {
		this.event = event;
		this.value = value;
		this.timestamp = System.currentTimeMillis();
	}
}
