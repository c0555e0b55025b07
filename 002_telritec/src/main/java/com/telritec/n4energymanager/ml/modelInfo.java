/*
 * Carries the fitted results that trainStandardModel returns as a JSONObject. fromJSON rebuilds an
 * instance key by key, using the two private helpers to turn JSON arrays into double arrays. The
 * Jackson-annotated getters write those same keys back out. The tCoeffs key that
 * trainStandardModel also writes has no field here and is never read.
 */
package com.telritec.n4energymanager.ml;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

public class modelInfo {
    private int numFeatures;
    private double intercept;
    private double tScore;
    private double sigma;
    private double RSquared;
    private double CVRMSE;
    @JsonProperty
    public int getNumFeatures() {
        return numFeatures;
    }
    @JsonProperty
    public double getIntercept() {
        return intercept;
    }
    /**
     * The explicit key keeps the written name spelled exactly as fromJSON reads it, not the name
     * Jackson would derive from the getter.
     */
    @JsonProperty("tScore")
    public double getTScore() {
        return tScore;
    }
    @JsonProperty
    public double getSigma() {
        return sigma;
    }
    @JsonProperty("RSquared")
    public double getRSquared() {
        return RSquared;
    }
    @JsonProperty("CVRMSE")
    public double getCVRMSE() {
        return CVRMSE;
    }
    @JsonProperty
    public double[] getParams() {
        return params;
    }
    @JsonProperty("SVInvSquared")
    public double[] getSVInvSquared() {
        return SVInvSquared;
    }
    @JsonProperty("V")
    public double[][] getV() {
        return V;
    }
    public void setNumFeatures(int numFeatures) {
        this.numFeatures = numFeatures;
    }
    public void setIntercept(double intercept) {
        this.intercept = intercept;
    }
    public void setTScore(double tScore) {
        this.tScore = tScore;
    }
    public void setSigma(double sigma) {
        this.sigma = sigma;
    }
    public void setRSquared(double RSquared) {
        this.RSquared = RSquared;
    }
    public void setCVRMSE(double CVRMSE) {
        this.CVRMSE = CVRMSE;
    }
    public void setParams(double[] params) {
        this.params = params;
    }
    public void setSVInvSquared(double[] SVInvSquared) {
        this.SVInvSquared = SVInvSquared;
    }
    public void setV(double[][] V) {
        this.V = V;
    }

    /**
     * The arrays start empty rather than null, so a missing or null key leaves the getters
     * returning zero-length arrays.
     */
    private double[] params = new double[0];
    private double[] SVInvSquared = new double[0];
    private double[][] V = new double[0][];

    /**
     * Prints sigma under the RMSE label; the arrays, intercept and other statistics are left out.
     */
    @Override
    public String toString(){
        return "ModelInfo{" +
                "numFeatures='" + numFeatures + ", " +
                "R2=" + RSquared + ", " +
                "RMSE=" + sigma +
                '}';
    }
    public static modelInfo fromJSON(JSONObject json)
    {
        modelInfo model = new modelInfo();
        // A key is set only when it is present and not JSON null; absent keys keep zero or empty
        // defaults. An exception, such as a value of the wrong type, stops parsing at that key.
        // Setters already called keep their values, and the later keys stay at their defaults.
        try
        {
            if (json.has("numFeatures") && !json.isNull("numFeatures"))
                model.setNumFeatures(json.getInt("numFeatures"));
            if (json.has("intercept") && !json.isNull("intercept"))
                model.setIntercept(json.getDouble("intercept"));
            if (json.has("tScore") && !json.isNull("tScore"))
                model.setTScore(json.getDouble("tScore"));
            if (json.has("sigma") && !json.isNull("sigma"))
                model.setSigma(json.getDouble("sigma"));
            if (json.has("RSquared") && !json.isNull("RSquared"))
                model.setRSquared(json.getDouble("RSquared"));
            if (json.has("CVRMSE") && !json.isNull("CVRMSE"))
                model.setCVRMSE(json.getDouble("CVRMSE"));
            if (json.has("params") && !json.isNull("params"))
                model.setParams(getArrayFromJSONArray(json.getJSONArray("params")));
            if (json.has("SVInvSquared") && !json.isNull("SVInvSquared"))
                model.setSVInvSquared(getArrayFromJSONArray(json.getJSONArray("SVInvSquared")));
            if (json.has("V") && !json.isNull("V"))
                model.setV(get2DArrayFromJSONArray(json.getJSONArray("V")));
        }
        catch(Exception e) // if we can't get entire object, return what we can
            {
        }
        return model;
    }

    private static double[] getArrayFromJSONArray(JSONArray data)
    {
        int p = data.length();
        double[] res = new double[p];
        for(int i = 0 ; i < p ; i++)
        {
            res[i] = data.getDouble(i);
        }
        return res;
    }
    /**
     * Reads a square matrix: the outer length p fixes both dimensions, so a 3-row input reads
     * indices 0 to 2 of each row. A row shorter than p makes getDouble throw, which fromJSON
     * catches, leaving V empty. Extra entries in a row are ignored.
     */
    private static double[][] get2DArrayFromJSONArray(JSONArray data)
    {
        int p = data.length();
        double[][] res = new double[p][p];
        for(int i = 0; i < p; i++)
        {
            JSONArray data_i = data.getJSONArray(i);
            for(int j = 0; j < p; j++)
            {
                res[i][j] = data_i.getDouble(j);
            }
        }
        return res;
    }

}
