/*
 * Builds a small EnergyVision station folder in a temp dir, holding a plain config.bog, a zipped
 * shared/meters.bog, a px page, an .eves file and a text file. It then drives the migrator dialog
 * as a user would: open it from the tool, find widgets by walking the widget tree, fill the
 * source, destination and name fields and click Migrate. The first test checks the migrated copy
 * and the log file. The second checks that a destination inside the source is refused.
 */
package com.telritec.energyVisionN4EnergyManagerMigrator.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.platform.ui.util.BTextOutputPane;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.workbench.BWbShell;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BEnergyVisionStationMigratorViewTest {

    /**
     * JUnit gives each test a fresh directory, so the user home, source and output never carry
     * over between tests.
     */
    @TempDir Path dir;
    private Path source;
    private Path destination;

    /**
     * Slot names use $20 for spaces, as Niagara slot paths escape them; the expected output keeps
     * that escaping.
     */
    private static final String CONFIG =
        "<bajaObjectGraph version=\"4.0\">\n" +
        "<p t=\"b:Station\" m=\"b=baja,e=energyVision\">\n" +
        "  <p n=\"EnergyVision\" t=\"e:EnergyVision\">\n" +
        "    <p n=\"title\" t=\"b:String\" v=\"EnergyVision\"/>\n" +
        "  </p>\n" +
        "  <p n=\"Main$20Meter\" t=\"e:EvMeter\">\n" +
        "    <p n=\"range\" t=\"e:EVTimeRange\"/>\n" +
        "  </p>\n" +
        "</p>\n" +
        "</bajaObjectGraph>\n";
    private static final String ZIPPED =
        "<bajaObjectGraph version=\"4.0\">\n" +
        "<p t=\"b:Folder\" m=\"b=baja,e=energyVision\">\n" +
        "  <p n=\"Energy$20Vision\" t=\"e:EvMeterAggregator\"/>\n" +
        "</p>\n" +
        "</bajaObjectGraph>\n";
    private static final String PX =
        "<px version=\"1.0\">\n" +
        "<import>\n" +
        "  <module name=\"energyVision\"/>\n" +
        "</import>\n" +
        "<content>\n" +
        "<WebWidget name=\"chart\" widget=\"energyVision:EvLineChart\">\n" +
        "  <EvChartDataBinding ord=\"station:|slot:/Main$20Meter\"/>\n" +
        "</WebWidget>\n" +
        "<EvTimePeriod name=\"period\"/>\n" +
        "</content>\n" +
        "</px>\n";

    @BeforeEach
    void station() throws Exception {
        // Redirecting the user home into the temp dir makes the migration log land under
        // userhome/energyVisionMigration, where the test counts the files.
        System.setProperty("niagara.user.home", dir.resolve("userhome").toString());
        source = Files.createDirectories(dir.resolve("evStation"));
        destination = Files.createDirectories(dir.resolve("out"));
        Files.createDirectories(source.resolve("shared/px"));
        Files.writeString(source.resolve("config.bog"), CONFIG);
        // The .bog is written as a zip with one file.xml entry, so the migrator must read and
        // write zipped bogs as well as plain XML ones.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(source.resolve("shared/meters.bog").toFile()))) {
            zip.putNextEntry(new ZipEntry("file.xml"));
            zip.write(ZIPPED.getBytes(StandardCharsets.UTF_8));
        }
        Files.writeString(source.resolve("shared/px/home.px"), PX);
        // The .eves file must not appear in the output, while notes.txt must be copied unchanged
        // even though its text contains EnergyVision.
        Files.writeString(source.resolve("shared/meter.eves"), "month");
        Files.writeString(source.resolve("shared/notes.txt"), "notes EnergyVision");
    }

    @Test
    void migratesStation() throws Exception {
        BTextOutputPane log = migrate(destination.toString());
        // Migration runs in the background; this waits up to 10 s, in 20 ms steps, for End
        // Migration in the log. A timeout only shows up in the assertions that follow.
        for (long end = System.currentTimeMillis() + 10000; !log.getText().contains("End Migration") && System.currentTimeMillis() < end; )
            Thread.sleep(20);

        Path out = destination.resolve("migrated");
        // Module e=energyVision becomes n4EnergyManager, and the EnergyVision slot becomes
        // Energy$20Manager with type N4EnergyManager. EvMeter becomes Meter and EVTimeRange
        // becomes ETimeRange, while the title value and Main$20Meter keep their text.
        assertEquals(
            "<bajaObjectGraph version=\"4.0\">\n" +
            "<p t=\"b:Station\" m=\"b=baja,e=n4EnergyManager\">\n" +
            "  <p n=\"Energy$20Manager\" t=\"e:N4EnergyManager\">\n" +
            "    <p n=\"title\" t=\"b:String\" v=\"EnergyVision\"/>\n" +
            "  </p>\n" +
            "  <p n=\"Main$20Meter\" t=\"e:Meter\">\n" +
            "    <p n=\"range\" t=\"e:ETimeRange\"/>\n" +
            "  </p>\n" +
            "</p>\n" +
            "</bajaObjectGraph>\n", Files.readString(out.resolve("config.bog")));
        try (ZipFile zip = new ZipFile(out.resolve("shared/meters.bog").toFile())) {
            // Inside the zip the Energy$20Vision slot is renamed to Energy$20Manager as well, and
            // EvMeterAggregator becomes MeterAggregator.
            assertEquals(
                "<bajaObjectGraph version=\"4.0\">\n" +
                "<p t=\"b:Folder\" m=\"b=baja,e=n4EnergyManager\">\n" +
                "  <p n=\"Energy$20Manager\" t=\"e:MeterAggregator\"/>\n" +
                "</p>\n" +
                "</bajaObjectGraph>\n",
                new String(zip.getInputStream(zip.getEntry("file.xml")).readAllBytes(), StandardCharsets.UTF_8));
        }
        // In the px the module import, widget type and element names are renamed, with
        // EvTimePeriod becoming TimePeriodWidget, but the binding ord is left as it was.
        assertEquals(
            "<px version=\"1.0\">\n" +
            "<import>\n" +
            "  <module name=\"n4EnergyManager\"/>\n" +
            "</import>\n" +
            "<content>\n" +
            "<WebWidget name=\"chart\" widget=\"n4EnergyManager:LineChart\">\n" +
            "  <ChartDataBinding ord=\"station:|slot:/Main$20Meter\"/>\n" +
            "</WebWidget>\n" +
            "<TimePeriodWidget name=\"period\"/>\n" +
            "</content>\n" +
            "</px>\n", Files.readString(out.resolve("shared/px/home.px")));
        assertEquals("notes EnergyVision", Files.readString(out.resolve("shared/notes.txt")));
        assertFalse(Files.exists(out.resolve("shared/meter.eves")));

        File[] logs = dir.resolve("userhome/energyVisionMigration").toFile().listFiles();
        // Exactly one log file is expected for the single run.
        assertEquals(1, logs.length);
        assertTrue(Files.readString(logs[0].toPath()).contains("Station migration completed."));
    }

    @Test
    void refusesDestinationInsideSource() throws Exception {
        // There is no wait here: the refusal must already be in the log when the click returns,
        // and no migrated folder may be created inside the source.
        BTextOutputPane log = migrate(source.resolve("shared").toString());

        assertTrue(log.getText().contains("is within source dir"), log.getText());
        assertFalse(Files.exists(source.resolve("shared/migrated")));
    }

    /** Opens the view from the tool, fills in source, destination and name, and clicks Migrate. */
    private BTextOutputPane migrate(String destinationDir) throws Exception {
        new BEnergyVisionStationMigratorTool().invoke(new BWbShell());
        // The tool opens a dialog; the newest open one is taken as the migrator's.
        BDialog[] dialogs = BDialog.getOpenDialogs();
        List<BWidget> widgets = widgets(dialogs[dialogs.length - 1].getContent(), new ArrayList<>());
        List<BTextField> fields = new ArrayList<>();
        BTextOutputPane log = null;
        BButton migrate = null;
        // Text fields are met in tree order and taken as source, destination and name. The log
        // pane is the last one found, and the button is matched by a label starting with Migrate.
        for (BWidget w : widgets) {
            if (w instanceof BTextField) fields.add((BTextField) w);
            if (w instanceof BTextOutputPane) log = (BTextOutputPane) w;
            if (w instanceof BButton && ((BButton) w).getText().startsWith("Migrate")) migrate = (BButton) w;
        }
        fields.get(0).setText(source.toString());
        fields.get(1).setText(destinationDir);
        fields.get(2).setText("migrated");
        migrate.click();
        return log;
    }

    /**
     * Collects the widget and all its descendants depth first, parents before children.
     */
    private static List<BWidget> widgets(BWidget w, List<BWidget> out) {
        out.add(w);
        for (BWidget c : w.getChildWidgets()) widgets(c, out);
        return out;
    }
}
