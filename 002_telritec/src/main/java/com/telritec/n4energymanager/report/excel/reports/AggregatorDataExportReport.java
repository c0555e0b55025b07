/*
 * Fills an Excel template with interval series exported from meter aggregators and returns the
 * workbook as a report. Row 0 of the 'data' sheet names one aggregator per column from B onward.
 * Each name is read twice: once as a value request for the 'data' sheet and once as a tariff
 * request for the 'tariff' sheet. A timestamp request for column A is placed first in both lists.
 * Every request fetches its series over one range built from a shared reference time and writes
 * header rows from row 1 and values from zero-based row 99. generate must run first because it
 * sets the period choice and the creation helper that later steps read; tariff series are cached
 * during one run.
 */
package com.telritec.n4energymanager.report.excel.reports;

import com.telritec.energyvision.aggregator.AvgAggregator;
import com.telritec.energyvision.aggregator.Interval;
import com.telritec.energyvision.aggregator.TimeSeries;
import com.telritec.energyvision.aggregator.ZonedInterval;
import com.telritec.n4energymanager.core.EvDatabase;
import com.telritec.n4energymanager.license.BN4EnergyManager;
import com.telritec.n4energymanager.meteraggregator.AggregatorManager;
import com.telritec.n4energymanager.meteraggregator.BMeter;
import com.telritec.n4energymanager.meteraggregator.BMeterAggregator;
import com.telritec.n4energymanager.meteraggregator.QueryResult;
import com.telritec.n4energymanager.report.BReportPeriod;
import com.telritec.n4energymanager.report.BReportTimePeriod;
import com.telritec.n4energymanager.report.excel.AbsoluteTimeRange;
import com.telritec.n4energymanager.report.excel.ExcelReportUtils;
import com.telritec.n4energymanager.util.EV;
import com.telritec.n4energymanager.util.Utils;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Logger;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.file.BIFile;
import javax.baja.file.types.application.BExcelXFile;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.naming.BOrd;
import javax.baja.report.BReport;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BasicContext;
import javax.baja.timezone.BTimeZone;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import static com.telritec.n4energymanager.report.excel.AbsoluteTimeRange.reportRange;
import static com.telritec.n4energymanager.report.excel.ExcelReportUtils.createOrGetRow;
import static com.telritec.n4energymanager.report.excel.ExcelReportUtils.hideRows;
import static com.telritec.n4energymanager.report.excel.ExcelReportUtils.isAggAccumulative;
import static com.telritec.n4energymanager.report.excel.ExcelReportUtils.toBytes;
import static com.telritec.n4energymanager.report.excel.ExcelReportUtils.withFileExtension;
import static com.telritec.n4energymanager.util.Utils.stripFileExtension;

/*
* List the aggregator columns in the first row of the 'data' sheet, after cell A1
* BMeter aggregator : then the BMeter name display
* Station aggregator : station:|slot:/EVSE/DC 01|slot:/Meter
*/
public class AggregatorDataExportReport
{
  /**
   * Tariff series keyed by the tariff schedule ord, so aggregators sharing a schedule query it
   * once per run; the key omits the range, which is safe only because process clears it after
   * every run.
   */
  public Map<String, TimeSeries> cache = new HashMap<>();
  /**
   * Chosen by setTimePeriod and read by getTimeRange, getAdjustedEndTime and getEndTimeFromPeriod,
   * so it must be set before any request fetches.
   */
  public AbsoluteTimeRange.TimePeriod timePeriod;
  public void setTimePeriod(BReportTimePeriod timePeriod)
  {
    // Only the "currentPeriod" tag selects CURRENT_PERIOD; "lastPeriod" and any unknown tag fall
    // through to LAST_PERIOD.
    switch(timePeriod.getDisplayTag(null)) {
      case "currentPeriod" :
        this.timePeriod = AbsoluteTimeRange.TimePeriod.CURRENT_PERIOD;
        break;
      case "lastPeriod" :
      default:
        this.timePeriod = AbsoluteTimeRange.TimePeriod.LAST_PERIOD;
        break;
    }
  }
  public AbsoluteTimeRange.TimePeriod getTimePeriod(){ return timePeriod;}
  
  public BReport generate(BIFile template, BReportTimePeriod timePeriod, BReportPeriod period) throws Exception
  {
    Workbook wb = ExcelReportUtils.open(template);
    // Stored for TSDataCol.writeValues, which builds its date format from it, so it must be set
    // before process.
    createHelper = wb.getCreationHelper();
    setTimePeriod(timePeriod);

    // missing cells are returned as blank cells instead of null
    wb.setMissingCellPolicy(Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
    // The blank-cell policy above must already be in place, because every writer chains
    // getCell(colIdx).setCellValue on rows and would fail on a null cell.
    process(wb, period);

    // The report name is the template name without extension, and the file name gets the
    // template's own extension back.
    return new BReport(Utils.stripFileExtension(template.getFileName()),
      withFileExtension(stripFileExtension(template.getFileName()),
    template.getExtension()), (new BExcelXFile()).getMimeType(), toBytes(wb));
  }
  
  private void process(Workbook wb, BReportPeriod period)
  {
    Sheet dataSheet = wb.getSheet("data");
    // A missing 'tariff' sheet is created, while a missing 'data' sheet aborts the report.
    Sheet tarrifSheet = wb.getSheet("tariff") == null ? wb.createSheet("tariff") : wb.getSheet("tariff");
    if (Objects.isNull(dataSheet)) throw new RuntimeException("Aggregator choices not found. Expecting an excel sheet named 'data' in the template workbook");

    // The same header row is parsed twice, so each tariff column lands at the same column index as
    // its data column.
    List<ExportDataRequest> dataColumns = listAggregators(dataSheet, false);
    List<ExportDataRequest> tariffColumns = listAggregators(dataSheet, true);

    // The timestamp column goes first at column A; the fixed-cost tariff branch stops at the first
    // blank A cell, so A must be written before any tariff column.
    dataColumns.add(0, new ExportTimeDataRequest(0));
    tariffColumns.add(0, new ExportTimeDataRequest(0));

    // One reference time for every request keeps all columns on the same range and the same
    // current-period cut-off.
    ZonedDateTime queryReferenceTime = ZonedDateTime.now();

    fetchAndWriteToSheet(dataColumns, period, queryReferenceTime, dataSheet);
    fetchAndWriteToSheet(tariffColumns, period, queryReferenceTime,tarrifSheet);
    FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
    try
    {
      // Recomputes template formulas over the freshly written data; functions POI cannot evaluate
      // are skipped rather than failing the report.
      evaluator.evaluateAll();
    }
    catch(org.apache.poi.ss.formula.eval.NotImplementedException ignored)
    {
      // ignore
    }
    finally {
      // Clearing here, even on failure, stops the next run from reusing series fetched for another
      // range.
      cache.clear();
    }
  }

  private void fetchAndWriteToSheet(List<ExportDataRequest> dataRequests, BReportPeriod period, ZonedDateTime queryReferenceTime, Sheet sheet)
  {
    for(ExportDataRequest dataRequest : dataRequests)
    {
      LOG.fine("processing data for " + dataRequest);
      // fetchData must assign data on every path, since writeToSheet dereferences it right after.
      dataRequest.fetchData(queryReferenceTime, period);
      writeToSheet(sheet, dataRequest);
      // Drops the series once written, so only one column's data is held at a time.
      dataRequest.data = null;
    }
  }

    /*
    ===========================================================
    * Aggregator list extraction.
    * Currently we extract the aggregators from the first row of the template excel
    ===========================================================
    */
  
  /*
  Returns an empty list if the header row has no cells
   */
  private List<ExportDataRequest> listAggregators(Sheet dataSheet, boolean isTariff)
  {
    // Columns are read up to getLastCellNum, which is one past the last cell. For B1 and D1
    // filled, the loop visits 1 to 3; the gap C1 comes back as a blank cell under the workbook
    // policy, is logged as non-string and skipped.
    LOG.finest("listing aggregators from template");

    Row row = dataSheet.getRow(0);

    short minColIx = row.getFirstCellNum();
    if (minColIx == -1)
    {
      LOG.fine("No Aggregators entries in row[0:]");
      return new ArrayList<>();
    }
    // Column A is reserved for the timestamp column, so a value in A1 aborts the report.
    if (minColIx == 0) throw new RuntimeException(String.format("Cell A1 is expected to be empty, instead found %s", row.getCell(0).getStringCellValue()));

    List<ExportDataRequest> ords = new ArrayList<>();

    short maxColIx = row.getLastCellNum();
    for (int colIdx = Math.max(1, minColIx); colIdx < maxColIx; colIdx++)
    {
      Cell cell = row.getCell(colIdx);
      if (!Objects.isNull(cell))
      {
        if (cell.getCellType() != CellType.STRING)
        {
          LOG.severe(String.format("expecting string value in cell %s", cell.getAddress().formatAsString()));
        }
        else
        {
          if(isTariff)
          {
            ords.add(new ExportTariffDataRequest(cell.getStringCellValue(), colIdx));
          }else {
            ords.add(new ExportAggregatorDataRequest(cell.getStringCellValue(), colIdx));
          }
        }
      }
    }
    return ords;
  }

  private static void writeToSheet(Sheet sheet, ExportDataRequest dataRequest)
  {
    dataRequest.data.writeHeader(sheet, dataRequest.colIdx);
    dataRequest.data.writeValues(sheet, dataRequest.colIdx);
  }

  /**
   * Wraps one series and fixes the sheet layout: labels from row 1, values from zero-based row 99,
   * one column per request.
   */
  private abstract class DataColumn
  {
    protected com.telritec.energyvision.aggregator.TimeSeries data;
    DataColumn(TimeSeries data)
    {
      this.data = data;
    }

    int dataLength()
    {
      return data.size();
    }

    int headerLength()
    {
      // Six labels plus one, giving 7.
      return getHeaders().size() + 1;
    }

    public abstract void writeHeader(Sheet s, int colIdx);
    abstract void writeValues(Sheet s, int colIdx);

    /**
     * With 100 reserved rows this yields zero-based 99, Excel row 100.
     */
    int dataRowsStartIdx(){ return AggregatorDataExportReport.RESERVED_ROW_LENGTH - 1;}
    /**
     * ValueDataCol writes its header values in this same order, so column A's labels line up with
     * each aggregator column.
     */
    List<String> getHeaders(){return Arrays.asList("name", "unit", "count", "tz", "Meter Start Value (accumulative only)", "Meter End Value (accumulative only)");}
    int headerRowsStartIdx(){ return 1;}
  }

  /**
   * Timestamp column for column A; only the series' timestamps are written, not its values.
   */
  private class TSDataCol extends DataColumn
  {
    TSDataCol(TimeSeries data)
    {
      super(data);
    }

    @Override
    public void writeHeader(Sheet s, int colIdx)
    {
      int rowIdx = headerRowsStartIdx();

      // Labels are written only on the data sheet; the tariff sheet keeps just row 0 headers.
      if(!s.getSheetName().equals("tariff")){
        for(String h : getHeaders()) {
          createOrGetRow(s, rowIdx++).getCell(colIdx).setCellValue(h);
        }
      }

      // Passes headerLength()+1 = 8 and dataRowsStartIdx() = 99, so the rows between the label
      // block and the values are hidden on both sheets.
      hideRows(s, headerLength() + 1, dataRowsStartIdx());
    }

    @Override
    void writeValues(Sheet s, int colIdx)
    {
      int rowIdx = dataRowsStartIdx();
      // One date style per column call, reused for every timestamp cell below.
      CellStyle cellStyle = s.getWorkbook().createCellStyle();
      cellStyle.setDataFormat(createHelper.createDataFormat().getFormat("m/d/yy h:mm"));
      for (int i = 0; i < dataLength(); i++) {
        Cell cell = createOrGetRow(s, rowIdx++).getCell(colIdx);
        // Each timestamp is converted with Utils.toLocalTime and written as a Date so Excel shows
        // it in the "m/d/yy h:mm" format.
        GregorianCalendar cal = GregorianCalendar.from(Utils.toLocalTime(data.getTimestamp(i)));
        cell.setCellValue(cal.getTime());
        cell.setCellStyle(cellStyle);
      }

      s.autoSizeColumn(colIdx);
    }
  }

  /**
   * Value column for one aggregator; agg is null when the header ord could not be resolved.
   */
  private class ValueDataCol extends DataColumn
  {
    private BMeterAggregator agg;

    /**
     * Both stay 0.0 unless getRecordData finds a reading, so an aggregator with several meters
     * shows zeros here.
     */
    public double firstValue = 0.0;
    public double lastValue = 0.0;

    ValueDataCol(TimeSeries data, BMeterAggregator agg)
    {
      super(data);
      this.agg = agg;
    }

    public void setFirstValue(double firstValue) {
      this.firstValue = firstValue;
    }

    public void setLastValue(double lastValue) {
      this.lastValue = lastValue;
    }

    @Override
    public void writeHeader(Sheet s, int colIdx)
    {
      int rowIdx = headerRowsStartIdx();

      // Placeholders keep the header rows filled for an unresolved column.
      final String aggName = Objects.isNull(agg) ? "Aggregator missing" : agg.getDisplayName(new BasicContext());
      final String unit = Objects.isNull(agg) ? "-" : agg.getUnits();
      createOrGetRow(s, rowIdx++).getCell(colIdx).setCellValue(aggName);
      createOrGetRow(s, rowIdx++).getCell(colIdx).setCellValue(unit);
      // The count row is the number of points in the series, not a sum.
      createOrGetRow(s, rowIdx++).getCell(colIdx).setCellValue(dataLength());
      createOrGetRow(s, rowIdx++).getCell(colIdx).setCellValue(BTimeZone.getLocal().toString());
      // Start and end meter readings are written only for accumulative aggregators, into the last
      // two label rows.
      if(!Objects.isNull(agg) && isAggAccumulative(agg)) {
        createOrGetRow(s, rowIdx++).getCell(colIdx).setCellValue(firstValue);
        createOrGetRow(s, rowIdx).getCell(colIdx).setCellValue(lastValue);
      }
    }

    @Override
    void writeValues(Sheet s, int colIdx)
    {
      int rowIdx = dataRowsStartIdx();
      for (int i = 0; i < dataLength(); i++) {
        createOrGetRow(s, rowIdx++).getCell(colIdx).setCellValue(data.getValue(i));
      }

      s.autoSizeColumn(colIdx);
    }
  }
  
  /**
   * Tariff column: either the tariff series or, when data is null, the fixed costPerUnit repeated
   * on every timestamped row.
   */
  private class TariffDataCol extends DataColumn
  {
    String ord;
    double costPerUnit;
    TariffDataCol(TimeSeries data, String ord)
    {
      super(data);
      this.ord = ord;
    }
    TariffDataCol(TimeSeries data, String ord, double costPerUnit)
    {
      super(data);
      this.ord = ord;
      this.costPerUnit = costPerUnit;
    }

    @Override
    public void writeHeader(Sheet s, int colIdx)
    {
      // Row 0, the header row, so the tariff sheet carries the ord text in place of the template's
      // header.
      int rowIdx = headerRowsStartIdx() - 1;
      createOrGetRow(s, rowIdx).getCell(colIdx).setCellValue(ord);
    }

    @Override
    void writeValues(Sheet s, int colIdx)
    {
      int rowIdx = dataRowsStartIdx();
      // without tariff data, fill the fixed cost for every row that has a timestamp
      if (data == null){
        // The row count comes from column A of this sheet, filled earlier by the tariff list's
        // timestamp request; it stops at the first missing row or blank A cell.
        while(s.getRow(rowIdx) != null && s.getRow(rowIdx).getCell(0).getCellType()!= CellType.BLANK){
          createOrGetRow(s, rowIdx++).getCell(colIdx).setCellValue(costPerUnit);
        }
      }
      else {
        for (int i = 0; i < dataLength(); i++) {
          createOrGetRow(s, rowIdx++).getCell(colIdx).setCellValue(data.getValue(i));
        }
      }
      s.autoSizeColumn(colIdx);
    }
  }

  /**
   * One column of output: fetchData builds data for column colIdx, writeToSheet writes it, and
   * fetchAndWriteToSheet then drops it.
   */
  private abstract static class ExportDataRequest
  {
    protected int colIdx;
    protected DataColumn data;

    private ExportDataRequest(int colIdx)
    {
      this.colIdx = colIdx;
    }

    abstract void fetchData(ZonedDateTime now, BReportPeriod period);

    @Override
    public abstract String toString();
  }
  
  private class ExportAggregatorDataRequest extends ExportDataRequest
  {
    private String ord;

    ExportAggregatorDataRequest(String ord, int colIdx)
    {
      super(colIdx);
      this.ord = ord;
    }

    /**
     * Removes every "station:|" occurrence, so "station:|slot:/EVSE/DC 01|slot:/Meter" is looked
     * up as "slot:/EVSE/DC 01|slot:/Meter".
     */
    private String getOrd(){ return ord.replace("station:|" , "");}

    @Override
    void fetchData(ZonedDateTime now, BReportPeriod period)
    {
      AbsoluteTimeRange timeRange = AggregatorDataExportReport.this.getTimeRange(now, period);

      AggregatorManager.AggEntry entry = AggregatorManager.getAggByOrd(getOrd());
      if (Objects.nonNull(entry))
      {
        final BMeterAggregator agg = entry.getAgg();
        // Queries from the range start to the adjusted end at the preferred chart interval, so its
        // buckets follow the same start, end and interval as the timestamp column.
        final QueryResult query = agg.query(timeRange.start(), getAdjustedEndTime(timeRange.end(), now), getDataInterval(), false);
        data = new ValueDataCol(query.getSeries(), agg);

        // Start and end readings come from the meter's raw history rather than from the aggregated
        // series.
        if(ExcelReportUtils.isAggAccumulative(agg)){
          Optional<Double> res = getRecordData(true, agg, timeRange);
          res.ifPresent(aDouble -> ((ValueDataCol) data).setFirstValue(aDouble));
          res = getRecordData(false, agg, timeRange);
          res.ifPresent(aDouble -> ((ValueDataCol) data).setLastValue(aDouble));
        }
      }
      else
      {
        LOG.info(String.format("could not resolve aggregator with ord %s", ord));
        // An unresolved ord still gets a column, with placeholder headers and an empty series.
        data = new ValueDataCol(com.telritec.energyvision.aggregator.TimeSeries.empty(0, 0.8), null);
      }
    }

    /**
     * With true, returns the reading just before the first one in the range; with false, the first
     * record the range query yields. Empty when the aggregator does not have exactly one meter.
     */
    private Optional<Double> getRecordData(boolean firstOrLastValue, BMeterAggregator agg, AbsoluteTimeRange timeRange)
    {
      // the aggregator supposed to have one meter as of now
      BMeter[] meters = agg.getMeters();
      if(meters.length != 1)
      {
        LOG.fine(String.format("agg should have only meter under it, ord %s", agg.getHandleOrd()));
        return Optional.empty();
      }
      final BMeter meter = meters[0];

      // find the first (or last) value within the time range
      double targetValue = 0, prevValue=0, curValue = 0;
      BAbsTime targetTime = BAbsTime.DEFAULT;
      // get all the records of a meter in a selected time range
      BOrd historyOrd = meter.getOrd();
      // The last flag is false when seeking the first value and true when seeking the last; only
      // the first row of the cursor is read.
      BITable<BHistoryRecord> historyRecordTable = EV.getDbConnection().timeQuery((BIHistory) historyOrd.get(),
        getStartTimeFromPeriod(timeRange), getEndTimeFromPeriod(timeRange), !firstOrLastValue);

      try(TableCursor<BHistoryRecord> cursor = historyRecordTable.cursor())
      {
        if(cursor.next())
        {
          BHistoryRecord rec = cursor.get().getRecord(0);
          // Non-numeric records are ignored, leaving targetValue at 0 and targetTime unset.
          if(rec instanceof BNumericTrendRecord)
          {
            targetValue = ((BNumericTrendRecord) rec).getNumeric();
            targetTime = rec.getTimestamp();
          }
        }
      }
      // we are done for last value here, or when the range holds no record, return immediately
      if(!firstOrLastValue || targetTime.isNull()) return Optional.of(targetValue);

      // if we are here we are looking for the first, lets do another query that extends to the beginning of time
      BITable<BHistoryRecord> allHistoryRecordTable = EV.getDbConnection().timeQuery((BIHistory) historyOrd.get(),
        BAbsTime.DEFAULT, BAbsTime.END_OF_TIME);
      // Walks the whole history in order to find the record just before the one found in range.
      try(TableCursor<BHistoryRecord> allHistoryCursor = allHistoryRecordTable.cursor())
      {
        if(allHistoryCursor.next())
        {
          BHistoryRecord rec = allHistoryCursor.get().getRecord(0);
          if(rec instanceof BNumericTrendRecord)
          {
            prevValue = curValue = ((BNumericTrendRecord) rec).getNumeric();
            BAbsTime curTime = rec.getTimestamp();

            // When the in-range record is the very first one in history, there is no earlier
            // reading, so it is returned itself.
            if(Utils.isEqual(curValue, targetValue) && curTime.getMillis() == targetTime.getMillis()) return Optional.of(curValue);
          }
        }

        while(allHistoryCursor.next())
        {
          BHistoryRecord rec = allHistoryCursor.get().getRecord(0);
          if(rec instanceof BNumericTrendRecord)
          {
            prevValue = curValue;
            curValue = ((BNumericTrendRecord) rec).getNumeric();
            BAbsTime curTime = rec.getTimestamp();

            // Example: history 10 at t1, 12 at t2, 15 at t3 with the range starting at t2 gives
            // target 12 at t2; the scan reaches 12 at t2 with prevValue 10 and returns 10.
            if(Utils.isEqual(curValue, targetValue) && curTime.getMillis() - targetTime.getMillis() == 0) return Optional.of(prevValue);
          }
        }

        // When no record matches value and time, whatever prevValue holds after the scan is
        // returned.
        return Optional.of(prevValue);
      }
    }

    public BAbsTime getStartTimeFromPeriod(AbsoluteTimeRange timeRange)
    {
      return BAbsTime.make(timeRange.start());
    }
    public BAbsTime getEndTimeFromPeriod(AbsoluteTimeRange timeRange)
    {
      // The current-period end is read from the clock here, not from the shared reference time
      // used by the series queries.
      if(AggregatorDataExportReport.this.getTimePeriod() == AbsoluteTimeRange.TimePeriod.CURRENT_PERIOD){ return BAbsTime.now();}
      // Pulls the end back one millisecond: an end at midnight becomes 23:59:59.999 of the
      // previous day.
      return BAbsTime.make(timeRange.end() - 1);
    }


    @Override
    public String toString()
    {
      return ord;
    }
  }
  
  /**
   * Builds the timestamp series for column A by running an AvgAggregator over the same range,
   * adjusted end and interval as the value queries and closing it.
   */
  private class ExportTimeDataRequest extends ExportDataRequest
  {
    private ExportTimeDataRequest( int colIdx)
    {
      super(colIdx);
      this.colIdx = colIdx;
    }

    @Override
    void fetchData(ZonedDateTime now, BReportPeriod period)
    {
      AbsoluteTimeRange timeRange = AggregatorDataExportReport.this.getTimeRange(now, period);
      Interval interval = getDataInterval();
      // align weekly intervals with the user-defined start of week
      interval.setStartOfWeek(BN4EnergyManager.getUserDefinedStartOfWeek());

      AvgAggregator aggregator = new AvgAggregator(timeRange.start(), getAdjustedEndTime(timeRange.end(), now), interval, true, true, 0.8, 0);
      data = new TSDataCol(aggregator.close());
    }

    @Override
    public String toString()
    {
      return "Timestamp";
    }
  }
  
  /**
   * Tariff request for one header ord; costPerUnit is kept so the column can fall back to a fixed
   * rate.
   */
  private class ExportTariffDataRequest extends ExportDataRequest
  {
    private String ord;
    private double costPerUnit;

    private ExportTariffDataRequest(String ord, int colIdx)
    {
      super(colIdx);
      this.ord = ord;
      this.colIdx = colIdx;
    }

    private String getOrd() {
      return ord.replace("station:|", "");
    }

    @Override
    void fetchData(ZonedDateTime now, BReportPeriod period) {
      com.telritec.energyvision.aggregator.TimeSeries tariffData = null;

      AbsoluteTimeRange timeRange = AggregatorDataExportReport.this.getTimeRange(now, period);
      AggregatorManager.AggEntry entry = AggregatorManager.getAggByOrd(ord.replace("station:|", ""));
      if (Objects.nonNull(entry)) {
        final BMeterAggregator agg = entry.getAgg();
        // A schedule that is not set renders as the text "null", checked below.
        String tariffOrd = agg.getTariffSchedule().toString(null);
        costPerUnit = agg.getCostPerUnitPerHour();

        if (tariffOrd.equals("null")) {
          data = new TariffDataCol(null, getOrd(), costPerUnit);
          return;
        }
        try {
          if(AggregatorDataExportReport.this.cache.containsKey(tariffOrd)){
            tariffData = AggregatorDataExportReport.this.cache.get(tariffOrd);
          } else {
            // Uses EV.getPreferredInterval(), a different source from getDataInterval used by the
            // other columns.
            tariffData = EvDatabase.getTariffData(tariffOrd, timeRange.start(), getAdjustedEndTime(timeRange.end(), now), EV.getPreferredInterval());
            AggregatorDataExportReport.this.cache.put(tariffOrd, tariffData);
          }
        } catch (Exception e) {
          LOG.severe(String.format("could not read data from tariff %s", ord));
        } finally {
          // A failed read, a null series or an empty cached series all fall back to the fixed-cost
          // column.
          if (tariffData == null || tariffData.size() == 0) {
            data = new TariffDataCol(null, getOrd(), costPerUnit);
          } else {
            data = new TariffDataCol(tariffData, getOrd(), costPerUnit);
          }
        }
      } else {
        // Unresolved ords get an empty series and an empty header text.
        data = new TariffDataCol(com.telritec.energyvision.aggregator.TimeSeries.empty(0, 0.8), "");
      }

    }
    @Override
    public String toString()
    {
      return ord;
    }
  }
  
  /**
   * For the current period the end is cut to the reference time, for example a month ending on the
   * 31st cut to the 12th at 10:00 when run then; for the last period the end is unchanged.
   */
  public long getAdjustedEndTime(long end, ZonedDateTime now)
  {
    if(getTimePeriod() == AbsoluteTimeRange.TimePeriod.CURRENT_PERIOD)
      return now.toInstant().toEpochMilli();
    return end;
  }
  
  private AbsoluteTimeRange getTimeRange(ZonedDateTime ref, BReportPeriod period)
  {
    // Combines the reference time, the current or last choice and the span into absolute start and
    // end millis.
    return reportRange(ref, getTimePeriod(), getTimeRange(period));
  }
  private static AbsoluteTimeRange.TimeRange getTimeRange(BReportPeriod period)
  {
    // Only week, fortnight, month, quarter and year are mapped; any other period ordinal aborts
    // the report.
    switch (period.getOrdinal())
    {
      case BReportPeriod.WEEK:
        return AbsoluteTimeRange.TimeRange.WEEK;
      case BReportPeriod.FORTNIGHT:
        return AbsoluteTimeRange.TimeRange.FORTNIGHT;
      case BReportPeriod.MONTH:
        return AbsoluteTimeRange.TimeRange.MONTH;
      case BReportPeriod.QUARTER:
        return AbsoluteTimeRange.TimeRange.QUARTER;
      case BReportPeriod.YEAR:
        return  AbsoluteTimeRange.TimeRange.YEAR;
      default:
        throw new RuntimeException(String.format("time range unsupported %s", period));
    }
  }
  
  private static Interval getDataInterval()
  {
    // Uses the preferred chart interval in minutes in the system zone, for example 60 for hourly
    // rows; with no BN4EnergyManager available it uses 15 minutes.
    return BN4EnergyManager.get().map(em -> new ZonedInterval(em.getPreferredChartInterval().toMinutes(), ChronoUnit.MINUTES, ZoneId.systemDefault())).orElse(new ZonedInterval(15, ChronoUnit.MINUTES, ZoneId.systemDefault()));
  }
  
  private CreationHelper createHelper;
  public static final Logger LOG = Logger.getLogger("n4em.excel");
  /**
   * Values start at zero-based row RESERVED_ROW_LENGTH - 1; rows between the labels and that row
   * are hidden.
   */
  private static final int RESERVED_ROW_LENGTH = 100;
}
