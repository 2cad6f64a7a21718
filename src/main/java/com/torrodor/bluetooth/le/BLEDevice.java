/*
 * Holds the name, type, id and known flag of one device, plus constants for the dock and remote
 * firmware file names, factory IDs and version numbers.
 */
package com.torrodor.bluetooth.le;

public class BLEDevice {
	
	public static final int verDock = 0;
	public static final String DFactoryID = "FD";
    public static final String DOCK_ISP_FILE = "PTR360D.bin";
    
    public static final int verRemote = 0;
    public static final String RFactoryID= "FD";
    public static final String REMOTE_ISP_FILE = "PTR360R.bin";
    
    
	/**
	 * Device kinds are string codes, "1" for dock and "2" for remote, matching the String type
	 * field.
	 */
	public static final String DOCK_TYPE = "1";
	public static final String REMOTE_TYPE = "2";
	
	String name;
	String type;
	String id;
	boolean known;
	
	public String getType(){
		return type;
	}
	
	public void setType(String type){
		this.type = type;
	}
	
	public String getId(){
		return id;
	}
	
	public void setId(String id){
		this.id = id;
	}
	
	public String getName(){
		return name;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public boolean isKnown(){
		return known;
	}
	
	public void setKnown(boolean known){
		this.known = known;
	}
}
