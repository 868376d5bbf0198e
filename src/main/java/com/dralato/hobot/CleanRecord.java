package com.dralato.hobot;

/**
 * One row of RecordDB: a finished cleaning of a robot with its saved map.
 */
public class CleanRecord {
    private long ID;
    private String DATETIME;
    private String AREA;
    private String SPENTTIME;
    private String STATUS;
    private String MAC;
    private String MAPCODE;
    private String LOCATION;

    public long getID() { return ID; }
    public void setID(long id) { ID = id; }
    public String getDATETIME() { return DATETIME; }
    public void setDATETIME(String datetime) { DATETIME = datetime; }
    public String getAREA() { return AREA; }
    public void setAREA(String area) { AREA = area; }
    public String getSPENTTIME() { return SPENTTIME; }
    public void setSPENTTIME(String spentTime) { SPENTTIME = spentTime; }
    public String getSTATUS() { return STATUS; }
    public void setSTATUS(String status) { STATUS = status; }
    public String getMAC() { return MAC; }
    public void setMAC(String mac) { MAC = mac; }
    public String getMAPCODE() { return MAPCODE; }
    public void setMAPCODE(String mapCode) { MAPCODE = mapCode; }
    public String getLOCATION() { return LOCATION; }
    public void setLOCATION(String location) { LOCATION = location; }
}
