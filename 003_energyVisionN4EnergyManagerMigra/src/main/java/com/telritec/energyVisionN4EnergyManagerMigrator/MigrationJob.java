/*
 * Copies a station directory tree into a new directory under the migration folder, rewriting
 * content so it refers to the n4EnergyManager module instead of energyVision. run resolves both
 * paths through the Baja file system, then convertDirectory walks the tree recursively. .px files
 * go through the PX regex list, .bog and .palette files through the BOG regex list, .eves files
 * are dropped and everything else is copied byte for byte. Each rewrite is a chain of Replacement
 * objects applied in array order, each working on the previous one's output. Progress messages and
 * any failure go to the injected log consumer.
 */
package com.telritec.energyVisionN4EnergyManagerMigrator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;
import javax.baja.io.ValueDocDecoder;
import javax.baja.nre.util.FileUtil;
import javax.baja.xml.XInputStreamReader;

public class MigrationJob implements Runnable {
    private FilePath stationSource;
    private FilePath migrationDirectory;
    private String migratedStationName;

    /**
     * Receives every message; the throwable is null except for the failure reported by run.
     */
    private BiConsumer<String, Throwable> log;

    public MigrationJob(String migratedStationName, FilePath stationSource, FilePath migrationDirectory, BiConsumer<String, Throwable> log) {
        this.stationSource = stationSource;
        this.migrationDirectory = migrationDirectory;
        this.migratedStationName = migratedStationName;
        this.log = log;
    }

    @Override
    public void run() {
        try {
            File stationDir = FS.pathToLocalFile(stationSource);
            // The output home is migratedStationName resolved against the absolute local path of
            // the migration directory, e.g. folder /m and name S give /m/S.
            Path outputStationPath = Paths.get(FS.pathToLocalFile(migrationDirectory).getAbsolutePath()).resolve(migratedStationName);
            //noinspection ResultOfMethodCallIgnored
            outputStationPath.toFile().mkdir();

            info("Starting station migration...");
            info("- input station home: " + stationDir);
            info("- output station home: " + outputStationPath);

            convertDirectory(FS.pathToLocalFile(stationSource), outputStationPath, migratedStationName);

            info("Station migration completed.");
        } catch (Exception e) {
            // Any failure ends the rest of the walk and is reported once; files already written
            // stay in the output directory.
            log.accept(e.getMessage(), e);
        }
    }

    private void convertDirectory(File inputDirectory, Path outputDirectory, String newStationName) throws Exception {
        fine("Copying directory: " + inputDirectory);
        for(File file : inputDirectory.listFiles()) {
            String name = file.getName();
            Path copyPath = outputDirectory.resolve(name);
            File copy = copyPath.toFile();
            Path filePath = file.toPath();
            if(file.isDirectory()) {
                // mkdir returning false, for example because the directory already exists, stops
                // the migration with an exception.
                if (!copy.mkdir()) {
                    throw new RuntimeException("Failed to create directory" + copyPath);
                }
                convertDirectory(file, copyPath, newStationName);
            } else if(file.isFile()) {
                // Suffix checks decide the handling; a name matching none of them is copied
                // unchanged.
                if(name.endsWith(".px")) {
                    convertPx(filePath, copyPath);
                } else if(name.endsWith(".bog") || name.endsWith(".palette")) {
                    // The output file is created before conversion, so it exists even if
                    // convertBOG returns early or throws.
                    try(FileOutputStream copyStream = new FileOutputStream(copy)) {
                        convertBOG(file, copyStream, newStationName);
                    }
                } else if(name.endsWith(".eves")) {
                    continue; // .eves files are not copied
                } else {
                    finer("Copying : " + copyPath);
                    // Files.copy with no options throws FileAlreadyExistsException if the target
                    // already exists.
                    Files.copy(filePath, copyPath);
                }
            } else {
                // Entries that are neither a directory nor a regular file are logged and not
                // copied.
                fine("Skipped copying of abnormal file: " + copyPath);
            }
        }
    }

    private void convertPx(Path inputPx, Path outputPx) throws IOException {
        fine("Converting PX file : " + outputPx);
        // The whole file is read as UTF-8 text and written back as UTF-8, so the regexes work
        // directly on the markup.
        String px = new String(Files.readAllBytes(inputPx), StandardCharsets.UTF_8);
        // For example the value energyVision:EvMeter in quotes becomes n4EnergyManager:Meter
        // through the third PX rule, which drops the optional Ev group.
        for(Replacement replacement : PX_REPLACEMENTS) {
            px = replacement.apply(px);
        }
        Files.write(outputPx, px.getBytes(StandardCharsets.UTF_8));
    }

    private void convertBOG(File bogFile, OutputStream outputStream, String newStationName) throws Exception {
        fine("Converting BOG file : " + bogFile);
        // The decoder is used only to detect compression and to validate the file; the text that
        // gets rewritten is read separately below.
        try(ValueDocDecoder decoder = new ValueDocDecoder(bogFile)) {
            boolean zipped =  decoder.isZipped();
            // If decoding fails, the exception propagates and ends the whole migration rather than
            // skipping this one file.
            decoder.decodeDocument(); // decoded to validate the document

            // For plain BOG files the raw file text is the input; for zipped files it is replaced
            // by the content of the file.xml entry.
            String intermediateOutput = FileUtil.readString(bogFile);
            if(zipped) {
                try(ZipFile zipFile = new ZipFile(bogFile)) {
                    ZipEntry xmlFile = zipFile.getEntry("file.xml");
                    if(Objects.isNull(xmlFile)) {
                        // Without a file.xml entry nothing is written, so the output file the
                        // caller opened stays empty.
                        info("could not decode bog file.");
                        return;
                    } else {
                        intermediateOutput = FileUtil.readString(new XInputStreamReader(zipFile.getInputStream(xmlFile)));
                    }
                }
            }

            // For example t="ev:EvMeter" becomes t="ev:Meter" through the EvTypeReplacement for
            // Meter, which keeps the part before the colon.
            for(Replacement bogReplacement : BOG_REPLACEMENTS) {
                intermediateOutput = bogReplacement.apply(intermediateOutput);
            }

            byte[] finalOutput = intermediateOutput.getBytes(StandardCharsets.UTF_8);

            if(zipped) {
                // A zipped input is written out as a new archive holding only file.xml; closing
                // the ZipOutputStream finishes the archive and also closes outputStream.
                try(ZipOutputStream zipStream = new ZipOutputStream(outputStream)) {
                    zipStream.putNextEntry(new ZipEntry("file.xml"));
                    zipStream.write(finalOutput);
                    zipStream.closeEntry();
                }
            } else {
                outputStream.write(finalOutput);
            }
        }
    }


    /**
     * All three levels pass the message to log with a null throwable.
     */
    private void info(String msg) {
        log.accept(msg, null);
    }
    private void fine(String msg) {
        log.accept(msg, null);
    }
    private void finer(String msg) {
        log.accept(msg, null);
    }


    /**
     * Maps FilePath values to local java.io.File objects for the walk.
     */
    private static final BFileSystem FS = BFileSystem.INSTANCE;

    /**
     * The m= rules rewrite module references ending in =energyVision, e.g. m="ev=energyVision"
     * becomes m="ev=n4EnergyManager" and keeps the ev prefix.
     */
    private static final Replacement[] BOG_REPLACEMENTS = new Replacement[] {
        new Replacement("m=\"(.*)=energyVision\"", "m=\"$1=n4EnergyManager\""),
        new Replacement("m='(.*)=energyVision'", "m='$1=n4EnergyManager'"),
        new TypeReplacement("EnergyVision", "N4EnergyManager"),
        new TypeReplacement("EVTimeRange", "ETimeRange"),
        new NameReplacement("Energy\\$20Vision", "Energy\\$20Manager"),
        new NameReplacement("EnergyVision", "Energy\\$20Manager"),
        new EvTypeReplacement("RestApi"),
        new EvTypeReplacement("Meter"),
        new EvTypeReplacement("MeterAggregator"),
        new EvTypeReplacement("MeterType"),
        new EvTypeReplacement("Interval"),
        new EvTypeReplacement("NormaliseArguments"),
        new EvTypeReplacement("NormaliseAggregatorArguments"),
        new EvTypeReplacement("NormaliseScalarArguments"),
        new EvTypeReplacement("RewritePolicy"),
        new EvTypeReplacement("TimePeriod"),
        new EvTypeReplacement("YearRange"),
        new EvTypeReplacement("BaseWidget"),
        new EvTypeReplacement("MenuFile"),
        new EvTypeReplacement("DataSource"),
        new EvTypeReplacement("PdfReport"),
        new EvTypeReplacement("HeatMapDataItem"),
        new EvTypeReplacement("ChartDataItem"),
        new EvTypeReplacement("DataSourceFe"),
        new EvTypeReplacement("ChartDataBinding"),
        new EvTypeReplacement("TestWidget"),
        new EvTypeReplacement("MagicDebugger")
    };
    /**
     * The first two rules turn any energyVision module tag into a bare n4EnergyManager tag and
     * drop the other attributes matched by the optional groups. The tag rules then rename
     * elements, e.g. <EvTimePeriod a="1"> becomes <TimePeriodWidget a="1">.
     */
    private static final Replacement[] PX_REPLACEMENTS = new Replacement[] {
        new Replacement("<module (.* )?name=\"energyVision\"(.* )?/>", "<module name=\"n4EnergyManager\"/>"),
        new Replacement("<module (.* )?name=\"energyVision\"(.* )?>(.*)</module>", "<module name=\"n4EnergyManager\">$3</module>"),
        new Replacement("\"(.*)?energyVision:(Ev)?([A-Z\\s].*)\"", "\"$1n4EnergyManager:$3\""),
        new EvTagReplacement("ChartDataBinding"),
        new EvTagReplacement("DataSource"),
        new EvTagReplacement("YearRange"),
        new TagReplacement("EvTimePeriod","TimePeriodWidget"),
        new TagReplacement("EvTimeRange","ETimeRange")
    };
}
