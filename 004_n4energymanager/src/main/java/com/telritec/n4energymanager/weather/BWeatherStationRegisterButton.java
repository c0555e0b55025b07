/*
 * Supplies the Workbench field editor for weather registrations as a single button that opens a
 * dialog for finding and registering a weather station. On each click the weather feature licence
 * is checked on the manager two levels up, and without it only a notice is shown. Otherwise the
 * user types a place, Search asks the weather service for matches as a JSON array and fills a
 * table, and clicking a row stores that match and enables Add. Add sends the match back to the
 * service as JSON and closes the dialog on success. Results and the current selection live in
 * one-element arrays shared by the table model, controller and commands.
 */
package com.telritec.n4energymanager.weather;

import com.telritec.n4energymanager.license.BFeatureName;
import com.telritec.n4energymanager.license.BN4EnergyManager;
import com.telritec.n4energymanager.weather.N4EmWeatherApi.SearchResult;
import com.tridium.json.JSONArray;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.baja.gx.BSize;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BLayout;
import javax.baja.ui.BTextField;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BCanvasPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableHeaderRenderer;
import javax.baja.ui.table.TableModel;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

@NiagaraType (
        agent = @AgentOn(
                types = "n4EnergyManager:WeatherRegistration",
                defaultAgent = AgentOn.Preference.PREFERRED,
                requiredPermissions = "rw"
        )

)
public class BWeatherStationRegisterButton extends BWbFieldEditor
{
    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BWeatherStationRegisterButton.class);

    @Override
    protected void doLoadValue(BObject value, Context cx) throws Exception
    {
        // Assumes a fixed tree: the registration's parent is the weather service, and that
        // service's parent is the manager. Any other placement makes these casts throw
        // ClassCastException, and the editor does not load.
        BWeatherRegistration reg = (BWeatherRegistration) value;
        BN4EMWeatherService weatherService = (BN4EMWeatherService) reg.getParent();
        BN4EnergyManager ev = (BN4EnergyManager) weatherService.getParent();

        BButton button = new BButton();
        button.setText("Add Weather Station");
        button.setCommand(new Command(this, "Add Weather Station")
        {
            @Override
            public CommandArtifact doInvoke() throws Exception
            {
                // The licence is checked on every press rather than at load time, so a licence
                // change takes effect on the next click.
                boolean canUseWeather = ev.getLicenseManager().canUse(BFeatureName.weather);
                BDialog dialog = new BDialog(button, "Add Weather Station", true);
                dialog.setTitle("Add Weather Station");
                // Without the licence the dialog holds only a label, and the method returns before
                // any search widgets are built.
                if (!canUseWeather)
                {
                    BCanvasPane canvasPane = new BCanvasPane();
                    canvasPane.setViewSize(BSize.make(650, 500));
                    BLabel notLicenced = new BLabel("Weather service is not licensed");
                    canvasPane.add(null, notLicenced);
                    dialog.setContent(canvasPane);
                    dialog.setBoundsCenteredOnScreen();
                    dialog.open();
                    return null;
                }

                BButton addButton = new BButton();
                // Add stays disabled until a row is picked, and each successful search disables it
                // again.
                addButton.setEnabled(false);

                BLabel subTitleLabel = new BLabel();
                subTitleLabel.setEnabled(false);
                subTitleLabel.setWordWrapEnabled(true);
                subTitleLabel.setLayout(BLayout.make("0, 0, 80%, 100%"));
                subTitleLabel.setHalign(BHalign.left);

                dialog.setModal(true);
                dialog.setResizable(false);

                // One-element arrays serve as mutable holders, because the anonymous classes and
                // the lambda can only capture effectively final locals. Replacing the element
                // swaps the list that the model, controller and search command all read.
                final List<SearchResult>[] geocodedLocations = new List[] { Collections.emptyList() };
                final SearchResult[] selectedSearchResult = new SearchResult[] { null };

                BTable table = new BTable();
                table.setMultipleSelection(false);
                table.setColorRows(true);
                table.setModel(new TableModel()
                {
                    @Override
                    public int getRowCount()
                    {
                        // The table reads straight from the shared list, so replacing the list and
                        // repainting is enough to show new results. Before any search the list is
                        // empty and the table has no rows.
                        return geocodedLocations[0].size();
                    }

                    @Override
                    public int getColumnCount()
                    {
                        return 3;
                    }

                    @Override
                    public String getColumnName(int i)
                    {
                        switch (i)
                        {
                            case 0:
                                return "Name";
                            case 1:
                                return "Latitude";
                            case 2:
                                return "Longitude";
                        }
                        return null;
                    }

                    @Override
                    public Object getValueAt(int row, int col)
                    {
                        switch (col)
                        {
                            case 0:
                                return geocodedLocations[0].get(row).name;
                            case 1:
                                return geocodedLocations[0].get(row).latitude;
                            case 2:
                                return geocodedLocations[0].get(row).longitude;
                        }
                        return null;
                    }
                });

                table.setController(new TableController()
                {
                    @Override
                    protected void checkSelection(BMouseEvent event, int row)
                    {
                        // Default selection handling runs first. The clicked row's result is then
                        // stored as the shared selection and shown as name(latitude,longitude).
                        super.checkSelection(event, row);
                        SearchResult searchResult = geocodedLocations[0].get(row);
                        if (searchResult != null)
                        {
                            subTitleLabel.setText(searchResult.name + "(" + searchResult.latitude + "," + searchResult.longitude
                                    + ")");
                            selectedSearchResult[0] = searchResult;
                            addButton.setEnabled(true);
                        }
                    }
                });

                table.setHeaderRenderer(new TableHeaderRenderer()
                {
                    @Override
                    public double getPreferredHeaderWidth(Header header)
                    {
                        if (header.column == 0)
                        {
                            // The name column takes 65% of the dialog's current width; for
                            // example, a dialog 650 wide gives 422.5. The other columns keep the
                            // default width.
                            return dialog.getWidth() * 0.65;
                        }
                        return super.getPreferredHeaderWidth(header);
                    }
                });

                BEdgePane pane = new BEdgePane();
                BButton searchButton = new BButton();

                final BTextField searchInput = new BTextField();
                searchInput.setEnabled(true);
                searchInput.setText("London");
                searchInput.getTopic(BTextField.inputMethodEvent.getName());

                // Enter in the search field triggers the search
                Subscriber sub = Subscriber.make(e ->
                {
                    BValue event = e.getValue();
                    if (event instanceof BKeyEvent)
                    {
                        if (((BKeyEvent) event).getKeyCode() == KeyEvent.VK_ENTER)
                        {
                            // The command is looked up only when the key arrives, so it is already
                            // set even though the search button's setCommand runs after this
                            // subscriber is created.
                            searchButton.getCommand().invoke();
                        }
                    }
                });
                sub.subscribe(searchInput);

                pane.setLayout(BLayout.FILL);
                searchButton.setCommand(new Command(dialog, "Search")
                {
                    @Override
                    public CommandArtifact doInvoke() throws Exception
                    {
                        try
                        {
                            subTitleLabel.setText("Searching for " + searchInput.getText());
                            // The service replies with a JSON array string. Each element becomes a
                            // SearchResult, so a malformed reply or element throws and lands in
                            // the catch block.
                            BString result = weatherService.find(BString.make(searchInput.getText()));
                            JSONArray arr = new JSONArray(result.getString());
                            List<SearchResult> searchResults = new ArrayList<>();
                            for (int i = 0; i < arr.length(); i++)
                            {
                                searchResults.add(SearchResult.fromJson(arr.getJSONObject(i)));
                            }
                            // New results replace the old list whole. The selection, Add button
                            // and label are then reset, because the previously selected row no
                            // longer refers to this list.
                            geocodedLocations[0] = searchResults;
                            table.getSelection().deselectAll();
                            addButton.setEnabled(false);
                            selectedSearchResult[0] = null;
                            subTitleLabel.setText("");
                            table.repaint();
                        }

                        catch (Exception e)
                        {
                            // On failure the previous results, selection and Add state are kept.
                            // Only the label reports the error, and the stack trace goes to
                            // standard error.
                            subTitleLabel.setText("Error searching for " + searchInput.getText());
                            subTitleLabel.relayout();
                            e.printStackTrace();
                        }

                        // Relayout runs on both paths so the label resizes to fit its new text.
                        subTitleLabel.relayout();
                        return null;
                    }
                }, true, false);


                BGridPane top = new BGridPane();
                top.setColumnCount(2);
                // Column 0 stretches, so the text field takes the spare width and the button keeps
                // its natural size.
                top.setStretchColumn(0);
                top.add(null, searchInput);
                top.add(null, searchButton);

                pane.setTop(top);
                pane.setCenter(table);

                addButton.setCommand(new Command(dialog, "Add")
                {
                    @Override
                    public CommandArtifact doInvoke() throws Exception
                    {
                        // This is the row saved by the controller; it is null before any click and
                        // after every successful search.
                        SearchResult selection = selectedSearchResult[0];
                        if (selection != null)
                        {
                            // A true reply closes the dialog; a false one keeps it open so another
                            // station can be tried.
                            BBoolean registered = weatherService.register(BString.make(selection.toJson().toString()));
                            if (registered.getBoolean())
                            {
                                dialog.close();
                            }
                            else
                            {
                                subTitleLabel.setText("Error registering " + selection.name);
                                subTitleLabel.relayout();
                            }
                        }
                        else
                        {
                            subTitleLabel.setText("No selection");
                            subTitleLabel.relayout();
                        }

                        return null;
                    }
                }, true, false);

                BGridPane bottom = new BGridPane();
                bottom.setColumnCount(2);
                bottom.setStretchColumn(0);
                bottom.add(null, subTitleLabel);
                bottom.add(null, addButton);

                pane.setBottom(bottom);

                BBorderPane borderPane = new BBorderPane();
                borderPane.setLayout(BLayout.FILL);
                borderPane.setContent(pane);

                BCanvasPane canvasPane = new BCanvasPane();
                canvasPane.setViewSize(BSize.make(650, 500));
                canvasPane.add(null, borderPane);
                dialog.setContent(canvasPane);
                dialog.setBoundsCenteredOnScreen();
                dialog.open();
                return null;
            }
        }, true, true);

        // The editor's only content is this button, and the registration value itself is neither
        // shown nor edited here.
        setContent(button);
    }
}
