/*
 * Bundles the settings for one connector build: a GeomCompressor, precision, lane count, street
 * mode, and one EntryParams each for the entry and exit ends. EntryParams is an inner class, so
 * its getGeom returns whatever geom the enclosing ConnectorParams holds at call time.
 */
package com.talmetra.geometry.streets;

import com.talmetra.geometry.streets.transitions.ITransition;

import org.corebounce.lib3d2.buffers.GeomCompressor;

public class ConnectorParams
{
	public GeomCompressor geom;
	public float precision;
	public int numLanes;
	public StreetMode mode;
	public EntryParams entry;
	public EntryParams exit;
	
	/**
	 * Precision and numLanes stay 0 and mode stays null until set or a direct assignment fills
	 * them.
	 */
	public ConnectorParams() {
		entry = new EntryParams();
		exit = new EntryParams();
		geom = new GeomCompressor(3, 30, 30);
	}
	
	public ConnectorParams(GeomCompressor inGeom, float inPrecision, int inNumLanes, StreetMode inMode)
	{
		entry = new EntryParams();
		exit = new EntryParams();
		geom = inGeom;
		precision = inPrecision;
		numLanes = inNumLanes;
		mode = inMode;
	}
	
	public class EntryParams
	{
		public ITransition transition;
		public int connection;
		public boolean hasBeenGenerated = false;
		public GeomCompressor getGeom() {
			return geom;
		}
		public float entryLength, v0Depth, v1Depth;
		public boolean uvAsStreet;
		
		public void setEntryMetadata(float inEntryLength, float inV0Depth, float inV1Depth, boolean inUVAsStreet) {
			entryLength = inEntryLength;
			v0Depth = inV0Depth;
			v1Depth = inV1Depth;
			uvAsStreet = inUVAsStreet;
		}
	}
	
	/**
	 * true selects entry, false selects exit.
	 */
	public EntryParams getEntry(boolean isEntry) {
		return isEntry ? entry : exit;
	}
	
	public void set(float inPrecision, int inNumLanes, StreetMode inMode) 
	{
		precision = inPrecision;
		numLanes = inNumLanes;
		mode = inMode;
	}
	
	public enum StreetMode
	{
		OFFSET_CUBIC_ONLY,
		UVS_01,
		UV_FREEWAY_ENTRY,
		UV_FREEWAY_EXIT
	}
}
