/*
 * Plain holder for a device's manufacturing record. It keeps the ICCID, MAC address, production
 * date and factory, hardware, firmware and application versions, application pack and a status
 * string. Each field is stored exactly as passed, with no validation or defaults, so an unset
 * field reads back as null.
 */
package com.service;

import java.sql.Date;

/**
 * ManufacturerData class is used to store the manufacturing data of a device.
 */
public class ManufacturerData {

    private String iccid;
    private String macAddress;
    /**
     * This is java.sql.Date, so callers must pass that type rather than a plain java.util.Date.
     */
    private Date productionDate;
    private String productionFactory;
    private String hwVersion;
    private String fwVersion;
    private String appVersion;
    private String appPack;
    private String status;

    public void setIccid(String iccid) {
        this.iccid = iccid;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setProductionDate(Date date) {
        this.productionDate = date;
    }

    public void setHwVersion(String hwVersion) {
        this.hwVersion = hwVersion;
    }

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setAppPack(String appPack) {
        this.appPack = appPack;
    }

    public void setProductionFactory(String productionFactory) {
        this.productionFactory = productionFactory;
    }

    public Date getProductionDate() {
        return this.productionDate;
    }

    public String getProductionFactory() {
        return this.productionFactory;
    }

    public String getHwVersion() {
        return this.hwVersion;
    }

    public String getFwVersion() {
        return this.fwVersion;
    }

    public String getAppVersion() {
        return this.appVersion;
    }

    public String getAppPack() {
        return this.appPack;
    }

    /**
     * The getter names differ from the setters: the ICCID is read with getIccId and the MAC
     * address with getMac.
     */
    public String getIccId() {
        return this.iccid;
    }

    public String getMac() {
        return this.macAddress;
    }

    public String getStatus() {
        return this.status;
    }
}
