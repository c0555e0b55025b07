/*
 * Background job that walks every file under the file:^ root, decodes each file whose name
 * contains .px, adds identifiers to its component tree, and writes the page back to the same file.
 * Within a page, components are visited depth-first with each parent before its children.
 * Energy-manager web widgets get a UUID widgetId when it is missing or empty, and each static
 * binding in their JSON data property that lacks an id gets a UUID id. Data sources copy their
 * grandparent's data property. A static AtomicBoolean marks the job as active: run sets it before
 * the walk and clears it at the end, and cancelling clears it so remaining files are skipped.
 */
package com.telritec.n4energymanager.core.chartjob;

import com.telritec.n4energymanager.util.EV;
import com.telritec.n4energymanager.util.EvLog;
import com.tridium.json.JSONObject;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.baja.agent.BPxView;
import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.job.BSimpleJob;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.px.PxDecoder;
import javax.baja.ui.px.PxEncoder;

/*
 * Backend Job to upgrade Charts with static bindings without ids and px panels without widgetId.
 */

@NiagaraType
public class BPxWidgetIdMigrationJob extends BSimpleJob {
    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BPxWidgetIdMigrationJob.class);

    /**
     * Static, so it is shared by every instance of the job and read through isJobActive; it is
     * true only from the start of run until its finally block or a cancel.
     */
    private final static AtomicBoolean isJobRunning = new AtomicBoolean(false);

    public static Boolean isJobActive() {
        return isJobRunning.get();
    }

    private static final String STATIC_BINDINGS = "staticBindings";

    private static final String BINDINGS_DATA_ARRAY = "bindings";
    private static final String ORD_ID = "id";
    private static final String ORD_DATA = "data";

    /**
     * Matches only components whose type string is exactly workbench:WebWidget and whose js value
     * starts with view:n4EnergyManager:; String.valueOf turns a null js value into the text null,
     * which fails the prefix test instead of throwing.
     */
    private boolean isEmWidget(BComponent widget) {
        if (!widget.getType().toString().equals("workbench:WebWidget")) {
            return false;
        }
        return String.valueOf(widget.get("js")).startsWith("view:n4EnergyManager:");
    }

    private boolean isEmDataSource(BComponent widget) {
        return widget.getType().toString().equals("n4EnergyManager:DataSource");
    }

    // ********************************************************************************************
    // Ord Id Addition
    // ********************************************************************************************

    private static BString newId() {
        return BString.make(String.valueOf(UUID.randomUUID()));
    }

    /**
     * Parses the data property as JSON and gives each entry of staticBindings.bindings that has no
     * id, or an empty id, a fresh UUID; entries with a non-empty id keep it, so rerunning the job
     * leaves ids stable. The data property is written back even when nothing changed.
     */
    private static void updateStaticBindings(BComponent widget) {
        var ordData = new JSONObject(widget.get(ORD_DATA).toString());

        if (ordData.has(STATIC_BINDINGS)) {
            var staticBindings = ordData.getJSONObject(STATIC_BINDINGS);

            if (staticBindings.has(BINDINGS_DATA_ARRAY)) {
                var bindingsData = staticBindings.getJSONArray(BINDINGS_DATA_ARRAY);

                for (int i = 0; i < bindingsData.length(); ++i) {
                    var currentBindingData = bindingsData.getJSONObject(i);
                    if (!currentBindingData.has(ORD_ID) || currentBindingData.getString(ORD_ID).isEmpty()) {
                        currentBindingData.put(ORD_ID, newId());
                    }
                }
            }
        }

        widget.set(ORD_DATA, BString.make(ordData.toString()));
    }

    /**
     * Widgets without a data property are left alone; any parse or update failure is logged with
     * the widget name and swallowed, so one bad widget does not stop the rest of the page.
     */
    private static void iterateChartDataOrd(BComponent component) {
        try {
            if (Objects.nonNull(component.getProperty(ORD_DATA))) {
                updateStaticBindings(component);
            }
        } catch (Exception e) {
            EvLog.error("Error adding ids to the bindings of widget " + component.getName(), e);
        }
    }

    private void iterateWidgetListAndAddWidgetId(BComponent[] pageWidgets) {
        final String widgetId = "widgetId";

        for (BComponent widget : pageWidgets) {
            if (isEmWidget(widget)) {
                // A missing widgetId slot is added and an existing empty one is overwritten; a
                // non-empty id is kept.
                if (Objects.isNull(widget.get(widgetId))) {
                    widget.add(widgetId, newId(), 1073741824);
                } else if (String.valueOf(widget.get(widgetId)).equals("")) {
                    widget.set(widgetId, newId());
                }
                // Runs before the recursion below, so a data source further down copies a data
                // value whose bindings already carry ids.
                iterateChartDataOrd(widget);
            } else if (isEmDataSource(widget)) {
                // Data sources take the data of their grandparent
                widget.set(ORD_DATA, widget.getParent().getParent().get(ORD_DATA));
            }
            //keep recursively going into children widgets
            iterateWidgetListAndAddWidgetId(widget.getChildComponents());
        }
    }


    /**
     * Does nothing once the running flag is cleared, which is how a cancel stops further rewrites.
     * The tree is re-encoded with the decoder's own properties and layers into the same file's
     * output stream. Any exception is logged with the file name and the walk moves on to the next
     * file.
     */
    private void parseAndUpdatePxFile(BIFile pxFile) {
        if (!isJobRunning.get()) {
            return;
        }
        try {

            //Read px file
            PxDecoder pxDecoder = new PxDecoder(pxFile);
            BWidget pageWidget = pxDecoder.decodeDocument();

            //Get current component and add widgetId prop if not present
            iterateWidgetListAndAddWidgetId(pageWidget.getChildComponents());

            //Overwrite px file
            PxEncoder pxEnc = new PxEncoder(pxFile.getOutputStream());
            var pxView = new BPxView(pxFile.getNavOrd());
            pxEnc.encodeDocument(pageWidget, pxDecoder.getPxProperties(), pxDecoder.getPxLayers(), pxView);
            pxDecoder.close();
            pxEnc.close();
        } catch (Exception e) {
            EvLog.error("Error parsing px file: " + pxFile.getFileName() + " to add widgetId ", e);
        }
    }

    /**
     * Recurses into every subdirectory and rewrites each file whose name contains .px, in listing
     * order.
     */
    private void findPxFilesInsideDirectory(BDirectory directory) {
        // Iterates through the files inside of the directory
        BIFile[] childFiles = directory.listFiles();

        for (BIFile file : childFiles) {
            // If we encounter subdirectories, we recursively iterate through these as well.
            if (file instanceof BDirectory) {
                findPxFilesInsideDirectory((BDirectory) file);
            } else {
                if (file.getFileName().contains(".px")) {
                    parseAndUpdatePxFile(file);
                }
            }
        }
    }


    /**
     * Top level of the walk: files whose names contain .px are rewritten directly, directories are
     * searched recursively, and every other file is ignored.
     */
    private void iterateDirectoryAndFindPxFiles(BIFile[] files) {

        for (BIFile file : files) {
            if (file.getFileName().contains(".px")) {
                parseAndUpdatePxFile(file);
            } else {
                if (file instanceof BDirectory) {
                    findPxFilesInsideDirectory((BDirectory) file);
                }
            }
        }
    }

    private void getFilesAndDirectoriesFromFileSystem() {
        // The last query of the parsed ord is used as the FilePath, and the cast below requires it
        // to resolve to a directory.
        BOrd fileSystemOrd = BOrd.make("file:^");
        OrdQuery[] ordQuery = fileSystemOrd.parse();
        FilePath fp = (FilePath) ordQuery[ordQuery.length - 1];

        BDirectory fs = (BDirectory) BFileSystem.INSTANCE.findFile(fp);
        iterateDirectoryAndFindPxFiles(fs.listFiles());
    }

    /**
     * The flag must be set before the walk, or parseAndUpdatePxFile would skip every file.
     * Progress jumps from 0 to 50 to 100 with no updates during the walk. Exceptions are logged
     * and rethrown, and the finally block clears the flag on every exit.
     */
    public void run(Context context) {
        try {
            EV.LOG.info("Px widgetId migration job is starting");
            progress(0);
            isJobRunning.set(true);
            progress(50);
            getFilesAndDirectoriesFromFileSystem();
            progress(100);
            EV.LOG.info("Px widgetId migration job is completed");
        } catch (Exception e) {
            EvLog.error("Error in px widgetId migration job", e);
            throw e;
        } finally {
            isJobRunning.set(false);
        }
    }

    /**
     * Clearing the shared flag first makes the ongoing walk skip every remaining px file;
     * directories are still listed, but nothing more is rewritten.
     */
    @Override
    public void doCancel(Context cx) {
        isJobRunning.set(false);
        super.doCancel(cx);
    }
}
