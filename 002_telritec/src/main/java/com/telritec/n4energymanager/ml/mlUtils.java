package com.telritec.n4energymanager.ml;

import com.github.lwhite1.tablesaw.api.FloatColumn;
import com.github.lwhite1.tablesaw.api.IntColumn;
import com.github.lwhite1.tablesaw.api.LongColumn;
import com.tridium.json.JSONObject;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.sys.BAbsTime;

import smile.math.matrix.SingularValueDecomposition;
import smile.regression.OLS;
import smile.stat.distribution.TDistribution;

public class mlUtils {
    // mlUtils is a class containing methods which are helpful for modeling and feature engineering
    private mlUtils() {}
    public static double[][] getFeaturesAs2DArray(
            ArrayList<FloatColumn> features,
            int n,
            int p) {
        // Converts column-major float columns into n rows by p columns of doubles. Every column
        // needs at least n entries.
        double[][] result = new double[n][p];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < p; j++) {
                result[i][j] = (double)features.get(j).getFloat(i);
            }
        }
        return result;
    }
    public static double[][] getFeaturesWithIntercept(ArrayList<FloatColumn> X, int n, int p){
        double[][] features = getFeaturesAs2DArray(X, n, p);
        double[][] result = new double[n][p + 1];
        for (int i = 0; i < n; i++) {
            // The constant 1.0 goes in the last column, index p, not the first.
            System.arraycopy(features[i], 0, result[i], 0, p);
            result[i][p] = 1.0;
        }
        return result;
    }

    //
    // This function implements run-length encoding.
    //
    public static int[][] rle(int[] message) {
        List<int[]> encodedMessage;
        encodedMessage = new ArrayList<>(); // Создаем пустой список массивов

        for (int i = 0; i <= message.length - 1; i++) {
            int count = 1;
            int ch = message[i];
            int j = i;

            // The inner loop advances j to the last index of the current run. Setting i = j then
            // lets the outer i++ skip the rest of that run.
            while (j < message.length - 1 && message[j] == message[j + 1]) {
                j++;
                count++;
            }

            encodedMessage.add(new int[]{ch, count});
            i = j;
        }
        return encodedMessage.toArray(new int[encodedMessage.size()][2]);
    }

    //
    // This function takes an array of 1s and 0s and replaces gaps of 0s with 1s.
    //
    public static int[] fillGaps(int[] vec, double minGap)
    {
        // First pass: y holds the length of the zero run each position sits in, and 0 where vec is
        // 1. Any value other than 1 counts as a gap.
        int[][] rl = rle(vec);
        int j;
        int pos = 0;
        int[] y = new int[vec.length];
        for (int i = 0; i < rl.length; i++)
        {
            for (j = 0; j < rl[i][1]; j++)
            {
                y[pos + j] = rl[i][1];
            }
            pos += rl[i][1];
        }
        for (int i = 0; i < vec.length; i++)
        {
            if (vec[i] == 1)
            {
                y[i] = 0;
            }
        }
        int[] z = new int[vec.length];
        for (int i = 0; i < y.length; i++)
        {
            if (y[i] <= minGap)
            {
                z[i] = 1;
            }
        }
        // Second pass on the gap-filled vector: runs of 1s no longer than minGap are turned back
        // into 0s. Both tests include minGap itself. Example with minGap 2: [1,0,0,1,0,0,0,0,1]
        // becomes [1,1,1,1,0,0,0,0,1] after the first pass and [1,1,1,1,0,0,0,0,0] at the end.
        vec = z;
        rl = rle(vec);
        y = new int[vec.length];
        pos = 0;
        for (int i = 0; i < rl.length; i++)
        {
            for (j = 0; j < rl[i][1]; j++)
            {
                y[pos + j] = rl[i][1];
            }
            pos += rl[i][1];
        }
        for (int i = 0; i < vec.length; i++)
        {
            if (vec[i] == 0)
            {
                y[i] = 0;
            }
        }
        z = new int[vec.length];
        for (int i = 0; i < y.length; i++)
        {
            if (y[i] <= minGap)
            {
                z[i] = 0;
            }
            else
            {
                z[i] = 1;
            }
        }
        return z;
    }

    //
    // calcTempIntervals function calculates piecewise linear splines.
    //
    public static float[] calcTempIntervals(
            float minTemp,
            float interval,
            int intervalsTemp,
            float temp,
            float[] arr,
            int j) {
        int idx = j-1;
        // beta_j is the upper bound of segment j. For minTemp 0 and interval 10, a temp of 25
        // gives [10,10,5] and a temp of 5 gives [5,0,0].
        float beta_j = minTemp+(j*interval);
        // Only the j == 1 call clears arr, so callers must start at j = 1. The first segment holds
        // the raw temperature, not its offset from minTemp, so the segments always add up to temp
        // when temp <= maxTemp. Temperatures below minTemp land in the first segment as they are.
        if(j == 1) {
            // the first spline in the result array is only affected by the input temperature and overflows if the temperature exceeds the interval threshold.
            Arrays.fill(arr, (float)0);
            if(temp > beta_j) {
                // input is above threshold
                // add upper bound of this interval
                // increment j and call again
                arr[idx] = beta_j;
                return calcTempIntervals(minTemp, interval, intervalsTemp, temp, arr, j+1);
            }
            // return and stop
            arr[idx] = temp;
            return arr;
        }
        // otherwise
        // for the subsequent spline feature arrays, we will check if the temperature is less than equal to the bound in this interval.
        //
        if(j <= intervalsTemp) {
            if(temp > beta_j) {
                // input is above threshold
                // add upper bound of this interval
                // increment j and call again
                arr[idx] = interval;
                // On the last segment this caps temperatures above maxTemp at one interval width.
                // The next call then returns at j > intervalsTemp.
                return calcTempIntervals(minTemp, interval, intervalsTemp, temp, arr, j+1);
            }
            arr[idx] = temp - minTemp - (j-1)*interval;
            return arr;
        }
        return arr;
    }
    //
    // createTempFeatures function calculates piecewise linear splines for each value in temperatures FloatColumn.
    //
    public static ArrayList<FloatColumn>createTempFeature(
            FloatColumn temperatures,
            int intervalsTemp,
            float minTemp,
            float maxTemp) {
        int size = temperatures.size();
        // intervalsTemp must be at least 1; otherwise the first segment write falls outside arr.
        float interval = (maxTemp - minTemp) / intervalsTemp;
        float[]arr = new float[intervalsTemp];
        float[][]results = new float[size][intervalsTemp];
        ArrayList<FloatColumn> tempFeatures = new ArrayList<>(intervalsTemp);
        for (int i = 0; i<size; i++) {
            // intervals are computed recursively
            arr = calcTempIntervals(minTemp, interval, intervalsTemp, temperatures.getFloat(i), arr, 1);
            System.arraycopy(arr, 0, results[i], 0, intervalsTemp);
        }
        for (int i = 0; i < intervalsTemp; i++) {
            float[] tempBin_i = new float[size];
            for (int j = 0; j < size; j++) {
                tempBin_i[j] = results[j][i];
            }
            tempFeatures.add(i, FloatColumn.create("tempBin_"+i, FloatArrayList.wrap(tempBin_i)));
        }
        return tempFeatures;
    }
    //
    // encodeTOWCategorical is a helper function for calculating dummy variables for each interval of the week
    //
    public static ArrayList<FloatColumn>encodeTOWCategorical(IntColumn intervalOfWeek, int intervalMinutes)
    {
        // Integer division, so intervalMinutes should divide 60. For 15 this gives 672 intervals
        // per week.
        int colCount = 168*(60/intervalMinutes);
        int rowCount = intervalOfWeek.size();
        ArrayList<FloatColumn> dummies = new ArrayList<>(colCount);
        // Starts at 1, so interval 0 gets no column. Rows in that interval are all zeros, and
        // column tow_i sits at list index i-1.
        for(int i = 1; i < colCount; i++)
        {
            float tow_i[] = new float[rowCount];
            Arrays.fill(tow_i, (float) 0);
            for(int j = 0; j < rowCount; j++) {
                if(i == intervalOfWeek.get(j)) {
                    tow_i[j] = 1;
                }
            }
            dummies.add(i-1, FloatColumn.create("tow_"+i, FloatArrayList.wrap(tow_i)));
        }
        return dummies;
    }
    //
    // calcTOWCategorical calculates the interval-of-week index for each timestamp in a LongColumn of timestamps
    //
    public static IntColumn calcTOWCategorical(LongColumn timestamps, int intervalMinutes)
    {
        int size = timestamps.size();
        IntColumn intervalOfWeek = IntColumn.create("intervalOfWeek", size);
        // Sets the backing list length so that set(i, ...) can address every row.
        intervalOfWeek.data().size(size);
        for (int i = 0; i < size; i++) {
            // need to use BAbsTime in order to get the hour of the day
            BAbsTime ts = BAbsTime.make(timestamps.get(i));
            // Minute of week is 0 to 10079. Example: weekday ordinal 1 at 08:30 with 15-minute
            // intervals gives (1440+480+30)/15 = 130.
            int minuteOfWeek = (24*60)*ts.getWeekday().getOrdinal() + 60*ts.getHour() + ts.getMinute();
            intervalOfWeek.set(i, minuteOfWeek / intervalMinutes);
        }
        return intervalOfWeek;
    }
    //
    // calcTOW is a function which returns dummy-encoded intervals of the week for each timestamp
    //
    public static ArrayList<FloatColumn>calcTOW(LongColumn timestamp, int intervalMinutes)
    {
        IntColumn intervalOfWeek = calcTOWCategorical(timestamp, intervalMinutes);
        return encodeTOWCategorical(intervalOfWeek, intervalMinutes);
    }
    //
    // train a regression model.
    //
    public static JSONObject trainStandardModel(
            ArrayList<FloatColumn> X,              // columns of float features
            FloatColumn y,                  // column with response variable
            boolean logFlag,                // not used
            double alpha)                   // confidence level
    {
        // n comes from the first feature column, so X must not be empty and every column needs at
        // least n rows.
        int n = X.get(0).size();
        int p = X.size();
        double[][] X_array = getFeaturesAs2DArray(X, n, p);
        // The SVD uses the design matrix with the constant column last. V is therefore
        // (p+1)x(p+1), and that last index belongs to the intercept.
        double[][] X_with_intercept = getFeaturesWithIntercept(X, n, p);
        OLS model = new OLS(X_array,y.toDoubleArray(), true);
        smile.math.matrix.SingularValueDecomposition svd = smile.math.Math.svd(X_with_intercept);
        double tScore = (new TDistribution(model.df())).quantile2tiled(1-alpha);
        double rSquared = model.RSquared();
        // Residual standard error as a percent of mean y, e.g. 5 / 50 * 100 = 10. A zero mean
        // gives a non-finite value, which is stored as 0.0 below.
        double CVRMSE = (model.error()/smile.math.Math.mean(y.toDoubleArray())*100);
        // A zero singular value yields Infinity here; it is not filtered.
        double SVInvSquared[]= Arrays.stream(svd.getSingularValues()).map(t -> (1 / (t*t))).toArray();
        // These keys must match the names read by modelInfo.fromJSON.
        return new JSONObject()
                .put("numFeatures", p)
                .put("intercept", model.intercept())
                .put("tScore", tScore)
                .put("sigma", model.error())
                .put("RSquared", (Double.isFinite(rSquared))? rSquared : 0.0)
                .put("CVRMSE", (Double.isFinite(CVRMSE))? CVRMSE : 0.0)
                .put("params", model.coefficients())
                .put("SVInvSquared", SVInvSquared)
                .put("V", svd.getV())
                .put("tCoeffs", model.ttest());
    }
}
