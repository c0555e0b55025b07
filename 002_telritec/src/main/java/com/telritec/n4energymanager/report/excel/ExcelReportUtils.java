package com.telritec.n4energymanager.report.excel;

import com.telritec.n4energymanager.meteraggregator.BMeter;
import com.telritec.n4energymanager.meteraggregator.BMeterAggregator;
import com.telritec.n4energymanager.meteraggregator.BMeterType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.baja.file.BIFile;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Workbook helpers for the Excel report sources.
 */
public final class ExcelReportUtils
{
  private ExcelReportUtils() {}

  /** Opens the template workbook (.xlsx or .xls). */
  public static Workbook open(BIFile template) throws IOException
  {
    try (InputStream in = template.getInputStream())
    {
      return WorkbookFactory.create(in);
    }
  }

  public static Row createOrGetRow(Sheet sheet, int rowIdx)
  {
    Row row = sheet.getRow(rowIdx);
    return row == null ? sheet.createRow(rowIdx) : row;
  }

  /** Hides the rows from (inclusive) to (exclusive). */
  public static void hideRows(Sheet sheet, int from, int to)
  {
    for (int i = from; i < to; i++)
    {
      createOrGetRow(sheet, i).setZeroHeight(true);
    }
  }

  /** True when the aggregator has meters and all of them read accumulative (meter-reading) histories. */
  public static boolean isAggAccumulative(BMeterAggregator agg)
  {
    BMeter[] meters = agg.getMeters();
    if (meters.length == 0)
    {
      return false;
    }
    for (BMeter meter : meters)
    {
      if (meter.getMeterType() != BMeterType.accumulative)
      {
        return false;
      }
    }
    return true;
  }

  public static byte[] toBytes(Workbook wb) throws IOException
  {
    try (ByteArrayOutputStream out = new ByteArrayOutputStream())
    {
      wb.write(out);
      return out.toByteArray();
    }
  }

  /** The name with the extension appended ("report" + "xlsx" gives "report.xlsx"). */
  public static String withFileExtension(String name, String extension)
  {
    return extension == null || extension.isEmpty() ? name : name + "." + extension;
  }
}
