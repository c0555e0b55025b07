/*
 * Provides a Workbench view for migrating a station: the user picks a source station directory, an
 * output home directory and a new station name, then starts the migration. The directory buttons
 * fill the text fields through callbacks, and picking a source can also suggest an output name.
 * Pressing Migrate locks the inputs, checks them in order, and then runs a MigrationJob on a
 * separate thread. Progress goes to the on-screen log pane and, while it is open, to a timestamped
 * file under the Niagara user home. The inputs are unlocked again when a check fails or the thread
 * finishes.
 */
package com.telritec.energyVisionN4EnergyManagerMigrator.ui;

import com.telritec.energyVisionN4EnergyManagerMigrator.MigrationJob;
import com.tridium.platform.ui.util.BTextOutputPane;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.CommandEvent;
import javax.baja.ui.file.BDirectoryChooser;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.view.BWbView;

@NiagaraType(
        agent = @AgentOn(types = "energyVisionN4EnergyManagerMigrator:EnergyVisionStationMigratorTool")
)
public class BEnergyVisionStationMigratorView extends BWbView {

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BEnergyVisionStationMigratorView.class);

    private BTextOutputPane logPane;
    private BTextField stationDirectory;
    private BTextField migratedStationDirectory;

    private BTextField migratedStationName;
    private BButton migrateButton;
    private BButton chooseStationDir;
    private BButton chooseMigratedStationDirectory;

    /**
     * Static, so one chooser is shared by every ChooseDirectory command and every view instance,
     * created lazily with the owner of whichever command runs first.
     */
    private static BDirectoryChooser chooser;


    public BEnergyVisionStationMigratorView() {
        this.buildContent();
    }

    public static void open(BWidget parent)
    {
        BEnergyVisionStationMigratorView view = new BEnergyVisionStationMigratorView();
        // Wraps a new view in a dialog titled "migration"; each call builds a fresh view with
        // empty fields.
        BDialog.open(parent, "migration", view, 0);
    }

    private void buildContent() {

        stationDirectory = new BTextField("", 73,false);
        // The callback takes the body of the last query in the chosen ord as the displayed path; a
        // null ord means nothing was chosen and leaves the field as it was.
        chooseStationDir = new BButton(new ChooseDirectory(this, stationDirectory, (BOrd file) -> {
            if (file != null) {
                OrdQuery[] q = file.parse();
                String dir = q[q.length - 1].getBody();
                stationDirectory.setText(dir);

                BDirectory directory = (BDirectory) file.get();
                // An output name is suggested only when the chosen directory holds config.bog and
                // the name field is still blank, so a typed name is never overwritten; for example
                // choosing a directory named site1 suggests "migratedsite1".
                if (isStationDir(directory) && migratedStationName.getText().trim().length() == 0) {
                    String name = "migrated" + directory.getFileName();
                    if (validateStationName(name)) {
                        migratedStationName.setText(name);
                    }
                }
            }
        }));

        migratedStationDirectory = new BTextField("", 73,false);
        chooseMigratedStationDirectory = new BButton(new ChooseDirectory(this, migratedStationDirectory, (BOrd file) -> {
            if (file != null) {
                OrdQuery[] q = file.parse();
                String dir = q[q.length - 1].getBody();
                migratedStationDirectory.setText(dir);
            }
        }));

        migratedStationName = new BTextField("", 73);

        logPane = new BTextOutputPane();
        logPane.setUseAutoScroll(true);

        BEdgePane edge = new BEdgePane();

        BGridPane header = new BGridPane(1);
        // The three empty widgets after the title act as vertical spacing in the one-column grid.
        header.add(null, new BLabel("EnergyVision to N4EnergyManager Migrator", BFont.make(BFont.DEFAULT, 14)));
        header.add(null, new BNullWidget());
        header.add(null, new BNullWidget());
        header.add(null, new BNullWidget());
        header.add(null, new BLabel("Input Station (directory) "));
        header.add(null, toGrid(stationDirectory, chooseStationDir));
        header.add(null, new BLabel("Output Station Home"));
        header.add(null, toGrid(migratedStationDirectory, chooseMigratedStationDirectory));
        header.add(null, new BLabel("Output Station Name"));
        header.add(null, migratedStationName);
        header.add(null, new BNullWidget());
        header.add(null, new BNullWidget());

        edge.setTop(header);
        edge.setCenter(logPane);

        migrateButton = new BButton(new Migrate(this, "Migrate to n4EnergyManager"));

        edge.setBottom(toGrid(migrateButton, new BNullWidget()));

        this.setContent(edge);
    }

    private static BGridPane toGrid(BComponent a, BComponent b) {
        BGridPane g = new BGridPane(2);
        g.add(null, a);
        g.add(null, b);
        return g;
    }

    private void lockUi() {
        migratedStationName.setEditable(false);
        chooseMigratedStationDirectory.setEnabled(false);
        chooseStationDir.setEnabled(false);
        migrateButton.setEnabled(false);
    }

    private void unLockUi() {
        migratedStationName.setEditable(true);
        chooseMigratedStationDirectory.setEnabled(true);
        chooseStationDir.setEnabled(true);
        migrateButton.setEnabled(true);
    }

    private class Migrate extends Command {

        private PrintWriter printWriter;
        private String migrationLogFilePath;

        public Migrate(BWidget owner, String label) {
            super(owner, label);
        }

        /**
         * Each early return below unlocks the inputs itself, because the worker thread, which
         * unlocks in its finally block, is never started on those paths.
         */
        public CommandArtifact doInvoke(CommandEvent event) throws Exception {
            log("=====");

            try {
                lockUi();

                String sourceDir = stationDirectory.getText();
                String destinationDir = migratedStationDirectory.getText();
                String stationName = migratedStationName.getText();

                // Checks run in this order, and the first failure logs one message and stops, so
                // only one problem is reported per press.
                if (sourceDir.length() == 0) { log("choose source directory "); unLockUi(); return null; }
                if (stationName.length() == 0) { log("enter migrated station name "); unLockUi(); return null; }
                if (destinationDir.length() == 0) { log("choose destination directory"); unLockUi(); return null; }

                BIFile source = findFile(new FilePath(sourceDir));
                // A null result means the path was not found; the cast to BDirectory on the next
                // line relies on this directory check.
                if (source == null || !source.isDirectory()) { log(String.format("source %s does not point to a directory", sourceDir)); unLockUi(); return null; }
                if (!isStationDir((BDirectory) source)) { log(String.format("source %s is not a station directory", sourceDir)); unLockUi(); return null; }

                if (!validateStationName(stationName)) { log(String.format("migrated station name %s is invalid ", stationName)); unLockUi(); return null; }

                BIFile dst = findFile(new FilePath(destinationDir));
                if (dst == null || !dst.isDirectory()) { log(String.format("destination %s does not point to a directory", destinationDir)); unLockUi(); return null; }

                String sourcePath = toLocalPath(new FilePath(sourceDir));
                String destinationPath = toLocalPath(new FilePath(destinationDir));

                // The check is a substring match on absolute local paths, so a source of /home/st
                // with a destination of /home/st/out is rejected, because writing inside the
                // source would change what is being read.
                if (destinationPath.contains(sourcePath)) { log(String.format("destination dir %s is within source dir %s", destinationDir, sourceDir)); unLockUi(); return null; }
                // A folder already named after the new station under the destination blocks the
                // run; the user must remove it first.
                if (containsFile((BDirectory) dst, stationName)) {
                    log(String.format("destination contains a dir with station name %s", stationName));
                    log(String.format("remove %s and restart migration", stationName));
                    unLockUi();
                    return null;
                }

                log("Begin Migration ");

                // The migration runs off the command's thread so the view can keep showing log
                // output; the UI stays locked until the finally block runs.
                Thread migrationJob = new Thread(() -> {
                    try {
                        enterBusy();
                        createMigrationLog();
                        // this::logger sends each message to the log file, when one is open, and
                        // to the pane.
                        new MigrationJob(stationName, new FilePath(sourceDir), new FilePath(destinationDir), this::logger).run();
                        closeMigrationLog();
                        exitBusy();
                        log("End Migration ");
                        log("=====");
                    } catch (Exception e) {
                        log(e.getMessage());
                        log(e);
                    } finally {
                        unLockUi();
                    }
                });

                migrationJob.start();

            } catch (Exception e) {
                log("migration error ");
                log(e.getMessage());
                log(e);
            }

            // Reached both after the thread is started and after a caught exception.
            return super.doInvoke(event);

        }

        /**
         * The timestamp in milliseconds keeps each run's file name distinct; mkdirs creates the
         * energyVisionMigration folder on first use.
         */
        private void createMigrationLog() {
            Path energyVisionMigrationDir = Sys.getNiagaraUserHome().toPath().resolve("energyVisionMigration");
            energyVisionMigrationDir.toFile().mkdirs();
            Path migrationLog = energyVisionMigrationDir.resolve("migrationLog" + BAbsTime.now().getMillis() + ".txt");

            try {
                migrationLog.toFile().createNewFile();
                printWriter = new PrintWriter(migrationLog.toFile());
                migrationLogFilePath = migrationLog.toString();
            } catch (IOException e) {
                log("could not create migration log file");
                log(e);
            }
        }

        /**
         * Fields are reset after closing so a later run cannot write to a closed writer, and the
         * log path is printed in the pane only when a file was actually opened.
         */
        private void closeMigrationLog() {
            if (Objects.nonNull(printWriter)) {
                printWriter.flush();
                printWriter.close();
                logNewLine();
                log(String.format("migration log : %s",  migrationLogFilePath));
                logNewLine();
            }

            printWriter = null;
            migrationLogFilePath = "";
        }

        /**
         * The message, and the throwable when it is non-null, are written to the file first and
         * then to the pane.
         */
        private void logger(String msg, Throwable th) {
            if (Objects.nonNull(printWriter)) {
                printWriter.println(msg);
                if (Objects.nonNull(th)) {
                    printWriter.println(th);
                }
            }

            log(msg);
            if (Objects.nonNull(th)) {
                log(th);
            }
        }
    }

    /**
     * Clears only the on-screen pane; any migration log file is not touched.
     */
    private class ClearLog extends Command {
        public ClearLog(BWidget owner, String label) {
            super(owner, label);
        }

        public CommandArtifact doInvoke(CommandEvent event) throws Exception {
            logPane.clear();
            return null;
        }
    }

    public class ChooseDirectory extends Command {
        BTextField dirPath;
        private final Consumer<BOrd> onSelection;

        public ChooseDirectory(BWidget owner, BTextField dirPath, Consumer<BOrd> onSelection) {
            super(owner, "");
            this.dirPath = dirPath;
            this.onSelection = onSelection;
        }

        public BImage getIcon() {
            return BImage.make(BIcon.std("open.png"));
        }

        /**
         * A null return from the chooser is passed straight to the callback, which must handle it.
         */
        public CommandArtifact doInvoke() {
            if (chooser == null) {
                chooser = BDirectoryChooser.make(this.getOwner());
            }

            BOrd file = chooser.show();

            onSelection.accept(file);
            return null;
        }
    }

    /**
     * A name must be 1 to 32 characters and a valid slot name; for example "migratedsite1" has 13
     * characters and passes the length checks.
     */
    private static boolean validateStationName(String stationName) {
        return (stationName != null) &&
                (stationName.length() > 0) &&
                (stationName.length() <= 32) &&
                (SlotPath.isValidName(stationName));
    }

    /**
     * Absolute paths are used so the nesting check compares the real local locations, not the ord
     * text.
     */
    private static String toLocalPath(FilePath path) {
        return  BFileSystem.INSTANCE.pathToLocalFile(path).getAbsolutePath();
    }

    private static BIFile findFile(FilePath path) {
        return  BFileSystem.INSTANCE.findFile(path);
    }

    // a station directory is recognised by its config.bog
    private static boolean isStationDir(BDirectory directory) {
        return containsFile(directory, "config.bog");
    }

    /**
     * Only direct children are checked, and names must match exactly, including case.
     */
    private static boolean containsFile(BDirectory directory, String fileName) {
        return Arrays.stream(directory.listFiles())
                .map(BIFile::getFileName)
                .anyMatch(fileName::equals);
    }

    /**
     * Returns the first direct child with an exactly matching name, or empty when there is none.
     */
    private static Optional<BIFile> getFile(BDirectory directory, String fileName) {
        List<BIFile> files =  Arrays.stream(directory.listFiles())
                .filter(file -> fileName.equals(file.getFileName()))
                .collect(Collectors.toList());

        return files.size() > 0 ? Optional.of(files.get(0)) : Optional.empty();
    }


    /**
     * Each entry is followed by a newline so separate messages appear on separate lines in the
     * pane.
     */
    private void log(String s) {
        logPane.append(s);
        logNewLine();
    }

    private void log(Throwable th) {
        logPane.append(th);
        logNewLine();
    }

    private void logNewLine() {
        logPane.append("\n");
    }

}
