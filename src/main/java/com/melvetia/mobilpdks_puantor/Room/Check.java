/*
 * Holds one check row: the five values given to the constructor, plus an int id that the
 * constructor leaves at 0 and that the reading code in CheckDao_Impl assigns afterwards from the
 * id column.
 */
package com.melvetia.mobilpdks_puantor.Room;

public class Check {

    /**
     * An id of 0 makes the insert statement bind NULL for the key, so SQLite picks the next id.
     */
    public int id;
    public String check_datetime;
    public String check_type;
    public String nfc_job_id;
    public String check_company_location;
    public int is_nfc;

    public Check(String check_datetime, String check_type, String nfc_job_id, String check_company_location, int is_nfc){
        this.check_datetime          = check_datetime;
        this.check_type              = check_type;
        this.nfc_job_id              = nfc_job_id;
        this.check_company_location  = check_company_location;
        this.is_nfc                  = is_nfc;
    }

    public int getId() {
        return id;
    }

    public String getCheck_datetime() {
        return check_datetime;
    }

    public String getCheck_type() {
        return check_type;
    }

    public String getNfc_job_id() {
        return nfc_job_id;
    }

    public String getCheck_company_location() {
        return check_company_location;
    }

    public int getIs_nfc() {
        return is_nfc;
    }
}
