package tv.fenlebex.library.managers.media.api.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

import tv.fenlebex.library.messages.DateUtils3;

/**
 * Gson-mapped Verimatrix key server details; only the key server and company name have getters,
 * while vUid and validPeriod appear only in toString.
 */
public class DrmVerimatrix implements Serializable {

    @SerializedName("keyServer")
    private String keyServer;

    @SerializedName("companyName")
    private String companyName;

    @SerializedName("vUid")
    private String vUid;

    @SerializedName("validPeriod")
    private long validPeriod;

    public String getKeyServer() {
        return keyServer;
    }

    public String getCompanyName() {
        return companyName;
    }

    @Override
    public String toString() {
        // The printed expiry is computed at call time as now plus validPeriod in milliseconds, so
        // validPeriod 60000 prints a moment one minute after each call.
        return String.format(Locale.US, "DrmVerimatrix [keyServer: %s, companyName: %s, vUID: %s, valid till: %s]", keyServer, companyName, vUid, new Date(DateUtils3.currentTimeMillis() + validPeriod));
    }

}
