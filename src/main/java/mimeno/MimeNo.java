/*
 * Runs a MIDP application that splits the day at the chosen place into 24 unequal hours, twelve
 * from sunrise to sunset and twelve from sunset to the next sunrise, adds six Rahu, Gulika and
 * YamaG periods, and shows them on a canvas or in a 30-row list. Start-up and every recalculation
 * go through the wait screen: the pending flags are set, getWaitScreen attaches a new UpdateTask
 * built from them, and the wait screen's CONTINUE command clears the flags and starts the
 * one-second worker thread in run. That thread polls the canvas for key requests and advances
 * calendar by dateOffset. When the current hour or nearby special period ends, it sets the flags
 * again and goes back to the wait screen. commandAction handles the commands of every screen by
 * the displayable that sent them, places live in PlaceStore, and the store's listener callbacks
 * set dataChanged. The static accessors at the end give other code in the package the flags, the
 * worker thread and the private schedule, view and list builders.
 */
package mimeno;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.BackgroundTask;
import unnamed.ScreenStyle;
import unnamed.WaitScreen;

/**
 * Acts as the worker thread body through run, as the one listener for the commands of every screen
 * it builds, and as listener on the place store so that any record change marks dataChanged.
 */
public class MimeNo extends MIDlet implements Runnable, CommandListener, RecordListener {

    /**
     * Set by pauseApp, by destroyApp and by run when the canvas asks to exit; run stops looping
     * once it is true, and startApp uses it to tell a resume from the first start.
     */
    private boolean paused = false;
    /**
     * Set together with restartPending whenever the schedule must be rebuilt. Both are handed to
     * the next UpdateTask and cleared only by the wait screen's CONTINUE command, so while either
     * is true run exits and view rebuilds are skipped.
     */
    private boolean updatePending = false;
    private boolean restartPending = false;
    private PlaceStore placeStore;
    /**
     * Set on first start, after a date change, on any record store callback, and when the clock
     * passes the end of the last night hour; other code reads and resets it through the static
     * accessors.
     */
    private boolean dataChanged = false;
    /**
     * Chooses between updatePlace and addPlace when the place form is confirmed; it stays true
     * after a failed edit and goes false after a successful save or when Add is chosen.
     */
    private boolean editingPlace = false;
    private boolean fullScreen = false;
    private boolean textVisible = false;
    /**
     * Makes exitMIDlet delete the whole Places record store after destroyApp has saved and closed
     * it.
     */
    private boolean resetRequested = false;
    /**
     * True only while the search form's OK handler calls getAllCitiesList, which builds or refills
     * the city list only then.
     */
    private boolean citySearchActive;
    private boolean debug = false;

    /**
     * Row of placesList being edited or removed, captured when Edit or Remove is chosen and reused
     * when the edited name is written back.
     */
    private int placeIndex = 0;
    /**
     * The displayed clock, kept in the current place's time zone; run sets it to the system time
     * plus dateOffset on every pass.
     */
    private Calendar calendar;
    // How far the date chosen in the Change Date form lies from now; run() keeps the clock there.
    private long dateOffset = 0L;

    /**
     * Each table is indexed by dayIndex, Sunday 0 to Saturday 6, and gives the fraction of the day
     * or night that has passed when that period starts; every period lasts one eighth. For Monday,
     * index 1, Rahu starts 0.125 of the day after sunrise, Gulika 0.625 and YamaG 0.375.
     */
    private static final double[] rahuOffsets = {0.875, 0.125, 0.75, 0.5, 0.625, 0.375, 0.25};
    private static final double[] gulikaOffsets = {0.75, 0.625, 0.5, 0.375, 0.25, 0.125, 0.0};
    private static final double[] yamaOffsets = {0.5, 0.375, 0.25, 0.125, 0.0, 0.75, 0.625};

    /**
     * Search text passed from the search form to getAllCitiesList, which clears it after each use.
     */
    private String cityListText = "";

    /**
     * Sum of the four checked Planet List options (1, 2, 4, 8), so 1 to 15, or 0 when nothing is
     * checked.
     */
    public int listMode = 1;
    /**
     * 1, 2, 4 or 8 for the canvas layouts chosen in Settings, or 16 while the hour list is the
     * main screen; run copies it from the canvas mode on every pass.
     */
    public int screenMode = 1;
    /**
     * Mode used at the next start: 16 when Start in Hours list is checked, otherwise the chosen
     * canvas mode. destroyApp saves it, and it also fixes the command types of the Hours List and
     * Screen commands.
     */
    public int startupMode = 1;

    /**
     * Entries 0 to 11 are the day hours from sunrise and 12 to 23 the night hours from sunset;
     * updateHourSchedule refills the same array on each run.
     */
    private HourLord[] hourLords;
    /**
     * Three day and three night periods, sorted by start time once built.
     */
    private HourLord[] specialPeriods;
    /**
     * The 24 hours and the 6 special periods together, sorted by start; each row of hourList shows
     * the entry with the same index.
     */
    private HourLord[] allPeriods;

    /**
     * Hour holding the clock when the view was last built; run rebuilds the schedule once the
     * clock passes its end.
     */
    private HourLord currentHourLord;
    private HourLord nextHourLord;
    private HourLord specialNearbyLord;
    /**
     * Earliest of the next day's three special periods, returned by getSpecialPlanetNearby when no
     * period of the current schedule fits.
     */
    private HourLord fallbackSpecial;
    /**
     * The hour after the 24th, starting where the last night hour ends; getNextHourLord returns it
     * after index 23.
     */
    private HourLord nextDayLord;

    /**
     * Place being added, edited, removed or picked from the city list; the static accessors also
     * read and write it.
     */
    private Place selectedPlace;
    private Settings settings;
    private BackgroundTask backgroundTask;
    /**
     * Task given to the background task of the current wait screen; getBackgroundTask creates it
     * and CONTINUE drops it.
     */
    private UpdateTask calcTask;
    /**
     * Thread named OneSecThread that runs run. A new one is started on each CONTINUE and on
     * resume, and pauseApp and destroyApp join it and set the field to null.
     */
    private Thread workerThread;

    private MimeNoCanvas hourCanvas;

    /**
     * Canvas size seen by the last check in run; a change triggers a view rebuild.
     */
    private int lastWidth;
    private int lastHeight;

    private Command hoursListCommand;
    private Command toggleTextCommand;
    private Command togglePlanetsCommand;
    private Command settingsCommand;
    private Command changeDateCommand;
    private Command helpCommand;
    private Command aboutCommand;
    private Command resetCommand;
    private Form placeForm;
    private TextField placeNameField;
    private TextField latitudeField;
    private ChoiceGroup latitudeHemisphere;
    private TextField longitudeField;
    private TextField timeZoneField;
    private ChoiceGroup longitudeHemisphere;
    private TextField longitudeMinutesField;
    private TextField latitudeMinutesField;
    /**
     * Shared instance behind both getAlert methods; set to null after a save so that the next
     * alert is a new object.
     */
    private Alert alert;
    private List placesList;
    private WaitScreen waitScreen;
    private List hourList;
    private Form settingsForm;
    private ChoiceGroup mainScreenChoices;
    private ChoiceGroup planetListChoices;
    private ChoiceGroup startupChoice;
    private Alert resetAlert;
    private Form dateForm;
    private DateField dateField;
    private StringItem todayItem;
    private Form searchForm;
    private TextField searchField;
    private List cityList;
    private Command cancelCommand;
    private Command okCommand;
    private Command exitCommand;
    private Command changePlaceCommand;
    private Command backCommand;
    private Command selectCommand;
    private Command addPlaceCommand;
    private Command editPlaceCommand;
    private Command removePlaceCommand;
    private Command screenCommand;
    private Command settingsOkCommand;
    private Command resetOkCommand;
    private Command addFromListCommand;
    private Command cancelResetCommand;

    private Ticker ticker;
    private Image backgroundImage;
    private Font uiFont;

    /**
     * Opens the Places store and reads its settings. If that throws, the store is closed,
     * recreated and read again, and a second failure is ignored. The calendar is then made in the
     * current place's time zone, and the period arrays are sized 24, 6 and 24 + 6 = 30.
     */
    public MimeNo() {
        synchronized (this) {
            this.placeStore = new PlaceStore();
            try {
                this.placeStore.open("Places");
                this.settings = this.placeStore.getSettings();
                this.placeStore.addListener(this);
            } catch (Exception ex1) {
                try {
                    this.placeStore.close();
                    this.placeStore.recreate("Places");
                    this.settings = this.placeStore.getSettings();
                    this.placeStore.addListener(this);
                } catch (Exception ex2) {
                }
            }
            this.calendar = Calendar.getInstance(this.placeStore.getCurrentPlace().getTimeZone());
            this.hourLords = new HourLord[24];
            this.specialPeriods = new HourLord[6];
            this.allPeriods = new HourLord[30];
        }
    }

    /**
     * Sets all three flags before showing the wait screen, because getWaitScreen builds the
     * UpdateTask from updatePending and restartPending at that moment; the first start therefore
     * always runs a full calculation.
     */
    public void startMIDlet() {
        this.dataChanged = true;
        this.updatePending = true;
        this.restartPending = true;
        this.switchDisplayable(null, getWaitScreen());
    }

    /**
     * Starts a fresh worker thread, since pauseApp joined the old one and set the field to null.
     */
    public void resumeMIDlet() {
        workerThread = new Thread(this, "OneSecThread");
        workerThread.start();
    }

    /**
     * With an alert, the display shows it and then nextDisplayable; without one, it shows
     * nextDisplayable at once. Any exception from the display is ignored.
     */
    public void switchDisplayable(Alert alert, Displayable nextDisplayable) {
        try {
            Display display = getDisplay();
            if (alert == null) {
                display.setCurrent(nextDisplayable);
            } else {
                display.setCurrent(alert, nextDisplayable);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Finds the screen that sent the command and handles it in the matching block, each of which
     * returns; commands from any other displayable are ignored.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable == cityList) {
            if (command == List.SELECT_COMMAND) {
                allCitiesListAction();
            } else if (command == cancelCommand) {
                switchDisplayable(null, getSearchCitiesForm());
            } else if (command == okCommand) {
                // OK re-selects the focused row so that allCitiesListAction reads the same index
                // an implicit select would give.
                cityList.setSelectedIndex(cityList.getSelectedIndex(), true);
                allCitiesListAction();
            }
            return;
        }

        if (displayable == resetAlert) {
            if (command == cancelResetCommand) {
                if (screenMode != 16) {
                    switchDisplayable(null, hourCanvas);
                } else {
                    switchDisplayable(null, hourList);
                }
            } else if (command == resetOkCommand) {
                // resetRequested is set before exitMIDlet, so the store is deleted only after
                // destroyApp has saved the settings and closed it.
                resetRequested = true;
                exitMIDlet();
            }
            return;
        }

        if (displayable == placeForm) {
            if (command == cancelCommand) {
                displayPlacesList();
                return;
            }
            // Checks run in a fixed order and only the first failure is reported: blank name,
            // disallowed characters, latitude, longitude, then time zone.
            if (command == okCommand) {
                String errorTitle = "Invalid Input";
                AlertType errorType = AlertType.ERROR;
                String failureText = null;
                // The name is lowercased first, so upper-case letters pass the lower-case allowed
                // set.
                String invalidCharacters = Place.findInvalidChars(placeNameField.getString().toLowerCase(), "abcdefghijklmnopqrstuvwxyz ,.-&()[]{}/<>1234567890");
                String latitudeFailure = Place.validateLatitude(latitudeField.getString(), latitudeMinutesField.getString());
                String longitudeFailure = Place.validateLongitude(longitudeField.getString(), longitudeMinutesField.getString());
                String timeZoneFailure = Place.validateTimeZone(timeZoneField.getString());
                if (placeNameField.getString().equals("")) {
                    failureText = "Place name cannot be left blank.";
                } else if (invalidCharacters != null) {
                    failureText = "Invalid characters in place name: " + invalidCharacters;
                } else if (latitudeFailure != null) {
                    failureText = latitudeFailure;
                } else if (longitudeFailure != null) {
                    failureText = longitudeFailure;
                } else if (timeZoneFailure != null) {
                    failureText = timeZoneFailure;
                }

                if (failureText != null) {
                    switchDisplayable(getAlert(errorTitle, failureText, errorType, Alert.FOREVER), getPlaceForm());
                } else {
                    failureText = "";
                    selectedPlace = new Place();
                    selectedPlace.name = placeNameField.getString();
                    // Each coordinate is stored as its two fields joined with a colon, the form
                    // that fillPlaceForm splits again on ':'. For example, fields 28 and 36 give
                    // "28:36".
                    selectedPlace.latitude = latitudeField.getString() + ":" + latitudeMinutesField.getString();
                    // Choice index 0 is North here and East for longitude.
                    selectedPlace.north = latitudeHemisphere.isSelected(0);
                    selectedPlace.longitude = longitudeField.getString() + ":" + longitudeMinutesField.getString();
                    selectedPlace.east = longitudeHemisphere.isSelected(0);
                    selectedPlace.timeZone = timeZoneField.getString();

                    try {
                        // An edit overwrites the row at placeIndex, keeping the name because the
                        // name field was locked; an add appends a new row.
                        if (editingPlace) {
                            placeStore.updatePlace(selectedPlace);
                            placesList.set(placeIndex, selectedPlace.name, null);
                        } else {
                            placeStore.addPlace(selectedPlace);
                            placesList.append(selectedPlace.name, null);
                        }
                    } catch (RecordStoreNotOpenException ex) {
                        failureText = ex.getMessage();
                    } catch (RecordStoreFullException ex) {
                        // The return still runs the finally block, which sees this message, shows
                        // the failure alert and goes back to the form.
                        failureText = ex.getMessage();
                        return;
                    } catch (RecordStoreException ex) {
                        failureText = ex.getMessage();
                        return;
                    } finally {
                        // failureText stays "" only when the store accepted the place. The name
                        // field is unlocked again because editing had made it uneditable, and the
                        // edit ends; a failed edit stays an edit for the retry.
                        if (failureText.equals("")) {
                            placeNameField.setConstraints(TextField.ANY);
                            String successTitle = editingPlace ? "Edit done!" : "Place Added";
                            String successText = "Place " + selectedPlace.name + (editingPlace ? " is modified successfully" : " is added successfully");
                            switchDisplayable(getAlert(successTitle, successText, AlertType.CONFIRMATION, 3000), getPlacesList());
                            if (placesList.isShown()) {
                                placesList.setSelectedIndex(placeStore.indexOfCurrent(), true);
                            }
                            editingPlace = false;
                        } else {
                            switchDisplayable(getAlert("Failed", failureText, errorType, 7000), getPlaceForm());
                        }
                        // The shared alert is dropped after it has been handed to the display, so
                        // the next getAlert builds a new instance instead of changing this one
                        // while it is still shown.
                        alert = null;
                    }
                }
                return;
            }
            return;
        }

        if (displayable == placesList) {
            String placeKey;
            if (command == List.SELECT_COMMAND) {
                placesListAction();
                return;
            }
            if (command == backCommand) {
                if (screenMode != 16) {
                    switchDisplayable(null, hourCanvas);
                } else {
                    switchDisplayable(null, hourList);
                }
            } else if (command == addFromListCommand) {
                switchDisplayable(null, getSearchCitiesForm());
            } else if (command == addPlaceCommand) {
                switchDisplayable(null, getPlaceForm());
                // The form is shown, then filled from an empty Place, and editingPlace is cleared
                // so that OK adds instead of updating.
                fillPlaceForm(new Place());
                editingPlace = false;
            } else if (command == selectCommand) {
                placesList.setSelectedIndex(placesList.getSelectedIndex(), true);
                placesListAction();
            } else if (command == editPlaceCommand) {
                placeIndex = placesList.getSelectedIndex();
                // The visible row text is the place name, which serves as the key to find the
                // record.
                placeKey = placesList.getString(placeIndex);
                selectedPlace = placeStore.findPlace(placeKey);
                switchDisplayable(null, getPlaceForm());
                fillPlaceForm(selectedPlace);
                // The name is locked during an edit because it is the lookup key; a successful
                // save and the next fillPlaceForm both set it back to ANY.
                placeNameField.setConstraints(TextField.UNEDITABLE);
                editingPlace = true;
            } else if (command == removePlaceCommand) {
                placeIndex = placesList.getSelectedIndex();
                placeKey = placesList.getString(placeIndex);
                selectedPlace = placeStore.findPlace(placeKey);
                String errorText = "";
                try {
                    // After the removal, the row is deleted and the selection moved to the store's
                    // current place only when indexOfCurrent is not negative. List index errors
                    // are caught and reported like store errors.
                    placeStore.removePlace(selectedPlace);
                    if (placeStore.indexOfCurrent() >= 0) {
                        placesList.setSelectedIndex(placeStore.indexOfCurrent(), true);
                        placesList.delete(placeIndex);
                    }
                } catch (RecordStoreNotOpenException ex) {
                    errorText = ex.getMessage();
                } catch (RecordStoreFullException ex) {
                    errorText = ex.getMessage();
                } catch (RecordStoreException ex) {
                    errorText = ex.getMessage();
                } catch (IndexOutOfBoundsException ex) {
                    errorText = ex.getMessage();
                }
                if (!errorText.equals("")) {
                    // An alert shown without a next screen returns to the screen that was current,
                    // here the places list, once dismissed or after its three-second timeout.
                    switchDisplayable(null, getAlert("Failed", errorText, AlertType.ERROR, 3000));
                } else {
                    switchDisplayable(getAlert("Place Removed", "Place " + selectedPlace.name + " is deleted successfully", AlertType.CONFIRMATION, 3000), getPlacesList());
                    placesList.setSelectedIndex(placeStore.indexOfCurrent(), true);
                }
            }
            return;
        }

        if (displayable == hourList) {
            if (command == List.SELECT_COMMAND) {
                planetsListAction();
                return;
            }
            if (command == screenCommand) {
                // Puts the canvas back in the mode it had before the list and rebuilds its images
                // unless a recalculation is already pending.
                hourCanvas.setMode(hourCanvas.getPreviousMode());
                if (!updatePending) {
                    updateHourView(placeStore.getCurrentPlace());
                }
                switchDisplayable(null, hourCanvas);
            } else if (command == exitCommand) {
                exitMIDlet();
            } else if (command == settingsCommand) {
                displaySettingsForm();
                return;
            } else if (command == changeDateCommand) {
                switchDisplayable(null, getDateForm());
                return;
            } else if (command == aboutCommand) {
                displayAboutAlert();
            } else if (command == resetCommand) {
                switchDisplayable(null, getResetAlert());
                return;
            } else if (command == changePlaceCommand) {
                displayPlacesList();
                return;
            }
            return;
        }

        if (displayable == searchForm) {
            if (command == cancelCommand) {
                switchDisplayable(null, getPlacesList());
                return;
            }
            if (command == okCommand) {
                // citySearchActive is true only for this one call, so getAllCitiesList builds or
                // refills the list from the search text here and leaves it alone when
                // allCitiesListAction calls it.
                citySearchActive = true;
                cityListText = searchField.getString();
                switchDisplayable(null, getAllCitiesList());
                citySearchActive = false;
                return;
            }
            return;
        }

        if (displayable == settingsForm) {
            if (command == backCommand) {
                if (screenMode != 16) {
                    switchDisplayable(null, hourCanvas);
                } else {
                    switchDisplayable(null, hourList);
                }
                return;
            }
            if (command == settingsOkCommand) {
                // Animation is stopped while the settings are applied; the animating flag is set
                // again from the Animation check box further down.
                this.hourCanvas.animating = false;
                this.hourCanvas.startStopAnimation();

                // Each checked list option adds its bit: 1, 2, 4 and 8.
                boolean[] listFlags = new boolean[4];
                this.planetListChoices.getSelectedFlags(listFlags);
                boolean planetGlyph = listFlags[0];
                boolean planetNameInImage = listFlags[1];
                boolean planetNameInList = listFlags[2];
                boolean currentTimeOnly = listFlags[3];
                int listModeValue = 0;
                // For example, glyph and name in list checked give 1 + 4 = 5; with nothing checked
                // no branch matches and listModeValue stays 0.
                if (planetGlyph & planetNameInImage & planetNameInList & currentTimeOnly) {
                    listModeValue = 15;
                } else if (!planetGlyph & planetNameInImage & planetNameInList & currentTimeOnly) {
                    listModeValue = 14;
                } else if (planetGlyph & !planetNameInImage & planetNameInList & currentTimeOnly) {
                    listModeValue = 13;
                } else if (!planetGlyph & !planetNameInImage & planetNameInList & currentTimeOnly) {
                    listModeValue = 12;
                } else if (planetGlyph & planetNameInImage & !planetNameInList & currentTimeOnly) {
                    listModeValue = 11;
                } else if (!planetGlyph & planetNameInImage & !planetNameInList & currentTimeOnly) {
                    listModeValue = 10;
                } else if (planetGlyph & !planetNameInImage & !planetNameInList & currentTimeOnly) {
                    listModeValue = 9;
                } else if (!planetGlyph & !planetNameInImage & !planetNameInList & currentTimeOnly) {
                    listModeValue = 8;
                } else if (planetGlyph & planetNameInImage & planetNameInList & !currentTimeOnly) {
                    listModeValue = 7;
                } else if (!planetGlyph & planetNameInImage & planetNameInList & !currentTimeOnly) {
                    listModeValue = 6;
                } else if (planetGlyph & !planetNameInImage & planetNameInList & !currentTimeOnly) {
                    listModeValue = 5;
                } else if (!planetGlyph & !planetNameInImage & planetNameInList & !currentTimeOnly) {
                    listModeValue = 4;
                } else if (planetGlyph & planetNameInImage & !planetNameInList & !currentTimeOnly) {
                    listModeValue = 3;
                } else if (!planetGlyph & planetNameInImage & !planetNameInList & !currentTimeOnly) {
                    listModeValue = 2;
                } else if (planetGlyph & !planetNameInImage & !planetNameInList & !currentTimeOnly) {
                    listModeValue = 1;
                }
                this.listMode = listModeValue;
                // Settings keep the mode as a decimal string, saved with the other settings in
                // destroyApp.
                this.settings.listMode = String.valueOf(this.listMode);

                boolean[] uiFlags = new boolean[3];
                this.mainScreenChoices.getSelectedFlags(uiFlags);
                boolean mainPlanetDescription = uiFlags[0];
                boolean hinduPlanet = uiFlags[1];
                // Description alone gives 2, Hindu planet alone 4, both 8, and neither 1.
                int screenModeValue = 0;
                if (!mainPlanetDescription & !hinduPlanet) {
                    screenModeValue = 1;
                } else if (mainPlanetDescription & !hinduPlanet) {
                    screenModeValue = 2;
                } else if (!mainPlanetDescription & hinduPlanet) {
                    screenModeValue = 4;
                } else if (mainPlanetDescription & hinduPlanet) {
                    screenModeValue = 8;
                }

                // While the list is the main screen the choice is only stored in screenMode;
                // otherwise it is applied to the canvas at once.
                if (screenMode == 16) {
                    this.screenMode = screenModeValue;
                } else {
                    this.hourCanvas.setMode(screenModeValue);
                }

                // "Start in Hours list" makes start-up open in mode 16; otherwise start-up uses
                // the screen mode just chosen.
                if (startupChoice.isSelected(1)) {
                    this.startupMode = 16;
                } else {
                    this.startupMode = screenModeValue;
                }

                // The third main-screen option is animation; textVisible is saved as "1" or "0" on
                // exit.
                this.textVisible = uiFlags[2];
                this.hourCanvas.animating = this.textVisible;
                this.hourCanvas.ready = true;
                // Both flags make the wait screen's task recompute and rebuild the screens with
                // the new options.
                this.updatePending = true;
                this.restartPending = true;

                // When neither full-screen nor the start-up mode changed, the wait screen is shown
                // directly. Otherwise the new full-screen value is recorded, and an info alert
                // that stays until dismissed comes before the wait screen.
                if (this.settings.isFullScreen() == this.startupChoice.isSelected(0) && this.startupMode == this.settings.getStartupMode()) {
                    switchDisplayable(null, getWaitScreen());
                } else {
                    this.settings.fullScreen = this.startupChoice.isSelected(0) ? "1" : "0";
                    switchDisplayable(getAlert("MimeNo", "Fullscreen and other App start-up settings will be applied at next start-up.", AlertType.INFO, Alert.FOREVER), getWaitScreen());
                }
                return;
            }
            return;
        }

        if (displayable == dateForm) {
            if (command == cancelCommand) {
                if (screenMode != 16) {
                    switchDisplayable(null, hourCanvas);
                } else {
                    switchDisplayable(null, hourList);
                }
                return;
            }
            if (command == settingsOkCommand) {
                // The time of day now shown is kept and only the date is taken from the picker.
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                int second = calendar.get(Calendar.SECOND);
                calendar.setTime(dateField.getDate());
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, second);
                // dateOffset is the gap between the chosen moment and now, and run adds it to the
                // system time on every pass. Choosing tomorrow gives an offset of about 86,400,000
                // ms, so the clock keeps running a day ahead.
                dateOffset = calendar.getTime().getTime() - System.currentTimeMillis();
                dataChanged = true;
                updatePending = true;
                restartPending = true;
                switchDisplayable(null, getWaitScreen());
            }
            return;
        }

        if (displayable == waitScreen) {
            if (command == WaitScreen.EXIT_COMMAND) {
                // When the background task reports no error, a generic message is shown; the exit
                // follows a three-second countdown written to the wait screen.
                String errorText = backgroundTask.hasError() ? backgroundTask.getError() : "App failed for unknown reason!";
                waitScreen.setText(errorText + "\nExit in...3 sec.");
                try {
                    Thread.sleep(1000L);
                    waitScreen.setText(errorText + "\nExit in...2 sec.");
                    Thread.sleep(1000L);
                    waitScreen.setText(errorText + "\nExit in...1 sec.");
                    Thread.sleep(1000L);
                } catch (InterruptedException ex) {
                }
                exitMIDlet();
                return;
            }
            if (command == WaitScreen.CONTINUE_COMMAND) {
                // The main screen is shown and a new worker started unless the canvas asked to
                // exit while paused; in that case only the flags and the wait screen are cleared.
                if (!paused || !hourCanvas.isExiting()) {
                    calendar.setTimeZone(placeStore.getCurrentPlace().getTimeZone());
                    if (screenMode != 16) {
                        switchDisplayable(null, hourCanvas);
                    } else {
                        switchDisplayable(null, hourList);
                    }
                }
                // Clearing the flags lets the new run loop proceed, and setting waitScreen to null
                // makes the next getWaitScreen build a new screen with a new UpdateTask.
                updatePending = false;
                restartPending = false;
                calcTask = null;
                waitScreen.setTask(null);
                waitScreen = null;
                if (!paused || !hourCanvas.isExiting()) {
                    workerThread = new Thread(this, "OneSecThread");
                    workerThread.start();
                }
                System.gc();
                return;
            }
            return;
        }

        if (displayable == hourCanvas) {
            if (command == exitCommand) {
                exitMIDlet();
                return;
            }
            if (command == changePlaceCommand) {
                displayPlacesList();
                return;
            }
            // Only the canvas mode changes here; run sees mode 16 on its next pass and switches
            // the display to hourList.
            if (command == hoursListCommand) {
                hourCanvas.setMode(16);
                return;
            }
            if (command == toggleTextCommand) {
                hourCanvas.toggleText();
                return;
            }
            if (command == togglePlanetsCommand) {
                hourCanvas.toggleHinduPlanet();
                return;
            }
            if (command == settingsCommand) {
                displaySettingsForm();
                return;
            }
            if (command == changeDateCommand) {
                switchDisplayable(null, getDateForm());
                return;
            }
            if (command == helpCommand) {
                displayHelpAlert();
                return;
            }
            if (command == aboutCommand) {
                displayAboutAlert();
                return;
            }
            if (command == resetCommand) {
                switchDisplayable(null, getResetAlert());
                return;
            }
            return;
        }
    }

    /**
     * Copies a Place into the form fields; both coordinates must contain a ':' so that split gives
     * two parts. The name field is set back to ANY here, so the Edit handler locks it after
     * calling this.
     */
    private void fillPlaceForm(Place place) {
        placeNameField.setString(place.name);
        placeNameField.setConstraints(TextField.ANY);
        String[] latitudeParts = Place.split(place.latitude, ':');
        latitudeField.setString(latitudeParts[0]);
        latitudeMinutesField.setString(latitudeParts[1]);
        latitudeHemisphere.setSelectedFlags(new boolean[]{place.north, !place.north});
        String[] longitudeParts = Place.split(place.longitude, ':');
        longitudeField.setString(longitudeParts[0]);
        longitudeMinutesField.setString(longitudeParts[1]);
        longitudeHemisphere.setSelectedFlags(new boolean[]{place.east, !place.east});
        timeZoneField.setString(place.timeZone);
    }

    /**
     * Reverses the main-screen mapping of the settings handler, giving flags for description,
     * Hindu planet and animation; modes 1 and 16, and any other value, turn the first two off. run
     * reads index 1 to choose between the special period and the next hour for a next-planet
     * request.
     */
    private static boolean[] screenModeFlags(int mode, boolean animation) {
        boolean descriptionVisible = false;
        boolean hinduVisible = false;
        switch (mode) {
            case 2:
                descriptionVisible = true;
                break;
            case 4:
                hinduVisible = true;
                break;
            case 8:
                hinduVisible = true;
                descriptionVisible = true;
                break;
            default:
                break;
        }
        return new boolean[]{descriptionVisible, hinduVisible, animation};
    }

    /**
     * Reverses the Planet List sum: the flags are bits 1, 2, 4 and 8 of mode. For example, 13 = 8
     * + 4 + 1 gives glyph, name in list and current time only; 0 or any value outside 1 to 15
     * gives all false.
     */
    private static boolean[] listModeFlags(int mode) {
        boolean showGlyph = false;
        boolean showNameInImage = false;
        boolean showNameInList = false;
        boolean currentOnlyName = false;
        switch (mode) {
            case 1:
                showGlyph = true;
                break;
            case 2:
                showNameInImage = true;
                break;
            case 3:
                showGlyph = true;
                showNameInImage = true;
                break;
            case 4:
                showNameInList = true;
                break;
            case 5:
                showGlyph = true;
                showNameInList = true;
                break;
            case 6:
                showNameInImage = true;
                showNameInList = true;
                break;
            case 7:
                showGlyph = true;
                showNameInImage = true;
                showNameInList = true;
                break;
            case 8:
                currentOnlyName = true;
                break;
            case 9:
                showGlyph = true;
                currentOnlyName = true;
                break;
            case 10:
                showNameInImage = true;
                currentOnlyName = true;
                break;
            case 11:
                showGlyph = true;
                showNameInImage = true;
                currentOnlyName = true;
                break;
            case 12:
                showNameInList = true;
                currentOnlyName = true;
                break;
            case 13:
                showGlyph = true;
                showNameInList = true;
                currentOnlyName = true;
                break;
            case 14:
                showNameInImage = true;
                showNameInList = true;
                currentOnlyName = true;
                break;
            case 15:
                showGlyph = true;
                showNameInImage = true;
                showNameInList = true;
                currentOnlyName = true;
                break;
            default:
                break;
        }
        return new boolean[]{showGlyph, showNameInImage, showNameInList, currentOnlyName};
    }

    /**
     * Built once with its eight items in a fixed order; later calls return the same form, so the
     * fields keep whatever was last filled in.
     */
    public Form getPlaceForm() {
        if (placeForm == null) {
            placeForm = new Form("Place Adder", new Item[]{getPlaceNameField(), getLatitudeField(), getLatitudeMinutesField(), getLatitudeHemisphere(), getLongitudeField(), getLongitudeMinutesField(), getLongitudeHemisphere(), getTimeZoneField()});
            placeForm.addCommand(getOkCommand());
            placeForm.addCommand(getCancelCommand());
            placeForm.setCommandListener(this);
        }
        return placeForm;
    }

    public TextField getPlaceNameField() {
        if (placeNameField == null) {
            // Names are limited to 32 characters of any kind here; the OK handler narrows the
            // allowed characters.
            placeNameField = new TextField("Place Name:", "", 32, TextField.ANY);
        }
        return placeNameField;
    }

    public TextField getLatitudeField() {
        if (latitudeField == null) {
            // Latitude fields take at most 2 digits and longitude 3.
            latitudeField = new TextField("Latitude Information:", "", 2, TextField.NUMERIC);
            latitudeField.setLayout(Item.LAYOUT_DEFAULT);
        }
        return latitudeField;
    }

    public ChoiceGroup getLatitudeHemisphere() {
        if (latitudeHemisphere == null) {
            // Index 0, North, starts checked, and the OK handler reads isSelected(0) as north.
            latitudeHemisphere = new ChoiceGroup("Minute(s)", ChoiceGroup.EXCLUSIVE);
            latitudeHemisphere.append("North", null);
            latitudeHemisphere.append("South", null);
            latitudeHemisphere.setLayout(Item.LAYOUT_DEFAULT);
            latitudeHemisphere.setFitPolicy(ChoiceGroup.TEXT_WRAP_ON);
            latitudeHemisphere.setSelectedFlags(new boolean[]{true, false});
        }
        return latitudeHemisphere;
    }

    public TextField getLongitudeField() {
        if (longitudeField == null) {
            longitudeField = new TextField("Longitude Information:", "", 3, TextField.NUMERIC);
        }
        return longitudeField;
    }

    public ChoiceGroup getLongitudeHemisphere() {
        if (longitudeHemisphere == null) {
            // Index 0, East, starts checked, and the OK handler reads isSelected(0) as east.
            longitudeHemisphere = new ChoiceGroup("Minute(s)", ChoiceGroup.EXCLUSIVE);
            longitudeHemisphere.append("East", null);
            longitudeHemisphere.append("West", null);
            longitudeHemisphere.setLayout(Item.LAYOUT_DEFAULT);
            longitudeHemisphere.setFitPolicy(ChoiceGroup.TEXT_WRAP_ON);
            longitudeHemisphere.setSelectedFlags(new boolean[]{true, false});
        }
        return longitudeHemisphere;
    }

    public TextField getTimeZoneField() {
        if (timeZoneField == null) {
            // Up to five characters, checked by Place.validateTimeZone on OK.
            timeZoneField = new TextField("Time Zone Information:", "", 5, TextField.ANY);
        }
        return timeZoneField;
    }

    public Command getOkCommand() {
        if (okCommand == null) {
            // One OK command object is shared by the place form, the search form and the city
            // list; commandAction tells them apart by displayable.
            okCommand = new Command("Ok", "Save", Command.OK, 0);
        }
        return okCommand;
    }

    public Command getCancelCommand() {
        if (cancelCommand == null) {
            // Shared by the place, date and search forms and the city list, each of which handles
            // it in its own block.
            cancelCommand = new Command("Cancel", Command.BACK, 0);
        }
        return cancelCommand;
    }

    /**
     * Rebuilds hourLords, specialPeriods, allPeriods, nextDayLord and fallbackSpecial for the day
     * that holds date at place, writing 5% to 40% progress to any wait screen. The day runs from
     * one sunrise to the next, so a time after midnight but before sunrise belongs to the previous
     * date.
     */
    private synchronized void updateHourSchedule(Place place, Date date) {
        Calendar placeCalendar = Calendar.getInstance(place.getTimeZone());
        placeCalendar.setTime(date);
        long currentMillis = placeCalendar.getTime().getTime();
        if (waitScreen != null) {
            waitScreen.setText("5%");
        }

        // startOfDay and the sunrise from dayStart(date, true) bound the early-morning stretch
        // that counts as the previous day.
        long startOfDayMillis = place.startOfDay(date);
        long endOfDayMillis = place.dayStart(date, true);
        if (currentMillis >= startOfDayMillis && currentMillis < endOfDayMillis) {
            // The date is stepped back by hand across month and year ends. 1 January becomes 31
            // December of the year before, 1 March becomes the last day of February from
            // Place.daysInMonth, and any other date just loses one day.
            if (placeCalendar.get(Calendar.DAY_OF_MONTH) == 1) {
                if (placeCalendar.get(Calendar.MONTH) == Calendar.JANUARY) {
                    placeCalendar.set(Calendar.YEAR, placeCalendar.get(Calendar.YEAR) - 1);
                    placeCalendar.set(Calendar.MONTH, Calendar.DECEMBER);
                    placeCalendar.set(Calendar.DAY_OF_MONTH, 31);
                } else {
                    placeCalendar.set(Calendar.MONTH, placeCalendar.get(Calendar.MONTH) - 1);
                    placeCalendar.set(Calendar.DAY_OF_MONTH, Place.daysInMonth(placeCalendar.get(Calendar.MONTH), placeCalendar.get(Calendar.YEAR)));
                }
            } else {
                placeCalendar.set(Calendar.DAY_OF_MONTH, placeCalendar.get(Calendar.DAY_OF_MONTH) - 1);
            }
        }

        if (waitScreen != null) {
            waitScreen.setText("10%");
        }

        int hourOrderIndex = 0;
        int dayIndex = 0;
        // dayIndex numbers the weekday from Sunday 0 to Saturday 6 for the offset tables;
        // hourOrderIndex is where the first day hour starts in HourLord.HOUR_ORDER.
        switch (placeCalendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                hourOrderIndex = 3;
                dayIndex = 0;
                break;
            case Calendar.MONDAY:
                hourOrderIndex = 6;
                dayIndex = 1;
                break;
            case Calendar.TUESDAY:
                hourOrderIndex = 2;
                dayIndex = 2;
                break;
            case Calendar.WEDNESDAY:
                hourOrderIndex = 5;
                dayIndex = 3;
                break;
            case Calendar.THURSDAY:
                hourOrderIndex = 1;
                dayIndex = 4;
                break;
            case Calendar.FRIDAY:
                hourOrderIndex = 4;
                dayIndex = 5;
                break;
            case Calendar.SATURDAY:
                hourOrderIndex = 0;
                dayIndex = 6;
                break;
            default:
                break;
        }

        // The 24 hours walk the seven-entry order and wrap from 6 to 0. For Sunday, which starts
        // at 3, hours 1 to 8 take entries 3, 4, 5, 6, 0, 1, 2, 3, so hour 8 repeats hour 1. Start
        // and end times are filled in below.
        for (int i = 0; i < 24; ++i) {
            this.hourLords[i] = new HourLord(HourLord.HOUR_ORDER[hourOrderIndex], 0L, 0L, false);
            if (hourOrderIndex == 6) {
                hourOrderIndex = 0;
            } else {
                ++hourOrderIndex;
            }
        }

        if (waitScreen != null) {
            waitScreen.setText("15%");
        }

        // The two dayStart results bound the twelve day hours, and the calendar is moved to the
        // first of them before the day hours are laid out.
        Date posDate = placeCalendar.getTime();
        long sunriseMillis = place.dayStart(posDate, true);
        long sunsetMillis = place.dayStart(posDate, false);
        posDate.setTime(sunriseMillis);
        placeCalendar.setTime(posDate);
        long dayLength = sunsetMillis - sunriseMillis;
        // Integer division drops up to 11 ms of remainder, and the twelfth day hour can end that
        // much before sunset. For example, a day of 43,200,005 ms gives 3,600,000 ms hours ending
        // 5 ms early, while the night hours always start exactly at sunsetMillis.
        long dayHourLength = dayLength / 12L;
        long cursorMillis = placeCalendar.getTime().getTime();
        for (int i = 0; i < 12; ++i) {
            this.hourLords[i].setStart(cursorMillis);
            this.hourLords[i].setDaytime(true);
            cursorMillis += dayHourLength;
            this.hourLords[i].setEnd(cursorMillis);
            this.allPeriods[i] = this.hourLords[i];
        }

        if (waitScreen != null) {
            waitScreen.setText("20%");
        }

        posDate.setTime(sunsetMillis);
        placeCalendar.setTime(posDate);
        // Night runs from sunset to the next sunrise. Its twelfth is truncated like the day's, so
        // the last night hour can end up to 11 ms before nextDayStartMillis.
        long nextDayStartMillis = place.nextDayStart(posDate, true);
        long nightLength = nextDayStartMillis - sunsetMillis;
        long nightHourLength = nightLength / 12L;
        cursorMillis = placeCalendar.getTime().getTime();
        for (int i = 12; i < 24; ++i) {
            this.hourLords[i].setStart(cursorMillis);
            this.hourLords[i].setDaytime(false);
            cursorMillis += nightHourLength;
            this.hourLords[i].setEnd(cursorMillis);
            this.allPeriods[i] = this.hourLords[i];
        }

        if (waitScreen != null) {
            waitScreen.setText("25%");
        }

        long specialLength = 0L;
        for (int i = 0; i < 6; ++i) {
            // Indices 0 to 2 are daytime periods and 3 to 5 night ones, named in the order of
            // SPECIAL_NAMES. Each starts at sunrise or sunset plus the floor of its table fraction
            // of the day or night. For a 43,200,000 ms Monday, day Rahu starts 5,400,000 ms after
            // sunrise and ends 5,400,000 ms later. A name matching none of the three keeps the
            // previous cursorMillis.
            this.specialPeriods[i] = new HourLord(HourLord.SPECIAL_NAMES[i % 3], 0L, 0L, i < 3);
            // After the loop, specialLength holds the night eighth from i = 5, and nextDayLord below
            // reuses it as its length.
            specialLength = i < 3 ? (long) Math.floor(dayLength * 0.125) : (long) Math.floor(nightLength * 0.125);
            cursorMillis = HourLord.SPECIAL_NAMES[i % 3].equalsIgnoreCase("Rahu") ? (i < 3 ? sunriseMillis + (long) Math.floor(dayLength * rahuOffsets[dayIndex]) : sunsetMillis + (long) Math.floor(nightLength * rahuOffsets[dayIndex])) : (HourLord.SPECIAL_NAMES[i % 3].equalsIgnoreCase("Gulika") ? (i < 3 ? sunriseMillis + (long) Math.floor(dayLength * gulikaOffsets[dayIndex]) : sunsetMillis + (long) Math.floor(nightLength * gulikaOffsets[dayIndex])) : (HourLord.SPECIAL_NAMES[i % 3].equalsIgnoreCase("YamaG") ? (i < 3 ? sunriseMillis + (long) Math.floor(dayLength * yamaOffsets[dayIndex]) : sunsetMillis + (long) Math.floor(nightLength * yamaOffsets[dayIndex])) : cursorMillis));
            this.specialPeriods[i].setStart(cursorMillis);
            this.specialPeriods[i].setEnd(cursorMillis + specialLength);
            this.allPeriods[i + 24] = this.specialPeriods[i];
        }

        if (waitScreen != null) {
            waitScreen.setText("30%");
        }

        // Bubble sort by start time. Each pass carries the latest start to the end, so the inner
        // bound shrinks by one, and the strict comparison leaves equal starts in their order.
        int sortLimit = this.specialPeriods.length - 1;
        for (int i = 0; i < this.specialPeriods.length - 1; ++i) {
            for (int j = 0; j < sortLimit; ++j) {
                if (this.specialPeriods[j].getStart() > this.specialPeriods[j + 1].getStart()) {
                    HourLord tmp = this.specialPeriods[j];
                    this.specialPeriods[j] = this.specialPeriods[j + 1];
                    this.specialPeriods[j + 1] = tmp;
                }
            }
            --sortLimit;
        }

        if (waitScreen != null) {
            waitScreen.setText("35%");
        }

        // The same sort over all 30 entries places each special period among the hours it
        // overlaps, so hourList rows run by start time.
        int allLimit = this.allPeriods.length - 1;
        for (int i = 0; i < this.allPeriods.length - 1; ++i) {
            for (int j = 0; j < allLimit; ++j) {
                if (this.allPeriods[j].getStart() > this.allPeriods[j + 1].getStart()) {
                    HourLord tmp = this.allPeriods[j];
                    this.allPeriods[j] = this.allPeriods[j + 1];
                    this.allPeriods[j + 1] = tmp;
                }
            }
            --allLimit;
        }

        if (waitScreen != null) {
            waitScreen.setText("40%");
        }

        // Saturday, 6, wraps to Sunday, 0. The next day's first hour starts where the last night
        // hour ends and reuses specialLength, the night eighth left by the loop above.
        int nextDayIndex = dayIndex + 1 == 7 ? 0 : dayIndex + 1;
        this.nextDayLord = new HourLord(HourLord.nameForIndex(nextDayIndex, false), this.hourLords[this.hourLords.length - 1].getEnd(), this.hourLords[this.hourLords.length - 1].getEnd() + specialLength, true);
        // The next day's periods are placed from the next sunrise using this day's length, since
        // the next day's own sunset is not computed. The earliest becomes fallbackSpecial; on
        // equal starts Rahu wins, then Gulika, then YamaG.
        long nextRahuStart = nextDayStartMillis + (long) Math.floor(dayLength * rahuOffsets[nextDayIndex]);
        long nextGulikaStart = nextDayStartMillis + (long) Math.floor(dayLength * gulikaOffsets[nextDayIndex]);
        long nextYamaStart = nextDayStartMillis + (long) Math.floor(dayLength * yamaOffsets[nextDayIndex]);
        long earliestNightStart = Math.min(nextRahuStart, Math.min(nextGulikaStart, nextYamaStart));
        long fallbackLength = (long) Math.floor(dayLength * 0.125);
        if (earliestNightStart == nextRahuStart) {
            this.fallbackSpecial = new HourLord("Rahu", nextRahuStart, nextRahuStart + fallbackLength, true);
        } else if (earliestNightStart == nextGulikaStart) {
            this.fallbackSpecial = new HourLord("Gulika", nextGulikaStart, nextGulikaStart + fallbackLength, true);
        } else if (earliestNightStart == nextYamaStart) {
            this.fallbackSpecial = new HourLord("YamaG", nextYamaStart, nextYamaStart + fallbackLength, true);
        }
    }

    public Command getChangePlaceCommand() {
        if (changePlaceCommand == null) {
            // Priority 5 orders it among the canvas commands; lower values are listed first.
            changePlaceCommand = new Command("Change Place", "Change Place...", Command.SCREEN, 5);
        }
        return changePlaceCommand;
    }

    public Command getHoursListCommand() {
        if (hoursListCommand == null) {
            // When the app starts in the hour list, the canvas's list command acts as its back
            // command, and getScreenCommand mirrors this on the list.
            int commandType = startupMode == 16 ? Command.BACK : Command.SCREEN;
            hoursListCommand = new Command("Hours List", "All Hours List", commandType, 2);
        }
        return hoursListCommand;
    }

    public Command getToggleTextCommand() {
        if (toggleTextCommand == null) {
            toggleTextCommand = new Command("Toggle Text", "Toggle Text", Command.SCREEN, 3);
        }
        return toggleTextCommand;
    }

    public Command getTogglePlanetsCommand() {
        if (togglePlanetsCommand == null) {
            togglePlanetsCommand = new Command("Toggle Planets", "Toggle Hindu Planets", Command.SCREEN, 4);
        }
        return togglePlanetsCommand;
    }

    public Command getSettingsCommand() {
        if (settingsCommand == null) {
            settingsCommand = new Command("Settings", "Settings...", Command.SCREEN, 7);
        }
        return settingsCommand;
    }

    public Command getChangeDateCommand() {
        if (changeDateCommand == null) {
            changeDateCommand = new Command("Change Date", "Change Date...", Command.SCREEN, 6);
        }
        return changeDateCommand;
    }

    public Command getHelpCommand() {
        if (helpCommand == null) {
            // Help and About use type HELP, which the device may place in its own menu position.
            helpCommand = new Command("Help", "Help", Command.HELP, 8);
        }
        return helpCommand;
    }

    public Command getAboutCommand() {
        if (aboutCommand == null) {
            aboutCommand = new Command("About", "About", Command.HELP, 9);
        }
        return aboutCommand;
    }

    public Command getResetCommand() {
        if (resetCommand == null) {
            resetCommand = new Command("Reset App", "Reset App", Command.SCREEN, 10);
        }
        return resetCommand;
    }

    public Command getExitCommand() {
        if (exitCommand == null) {
            // startApp adds it to the list or to the canvas, depending on the start-up mode.
            exitCommand = new Command("Exit", Command.EXIT, 1);
        }
        return exitCommand;
    }

    public TextField getLatitudeMinutesField() {
        if (latitudeMinutesField == null) {
            latitudeMinutesField = new TextField("Degree(s)", "", 2, TextField.NUMERIC);
            latitudeMinutesField.setLayout(Item.LAYOUT_DEFAULT);
        }
        return latitudeMinutesField;
    }

    public TextField getLongitudeMinutesField() {
        if (longitudeMinutesField == null) {
            longitudeMinutesField = new TextField("Degree(s)", "", 2, TextField.NUMERIC);
        }
        return longitudeMinutesField;
    }

    /**
     * Returns the shared alert, creating an untitled one that stays until dismissed; the
     * four-argument version reuses the same field.
     */
    public Alert getAlert() {
        if (alert == null) {
            alert = new Alert(null);
            alert.setTimeout(Alert.FOREVER);
        }
        return alert;
    }

    /**
     * One Alert instance is shared, so each call changes the alert already on screen unless alert
     * was cleared first.
     */
    public Alert getAlert(String titleText, String messageText, AlertType alertType, int timeoutMs) {
        if (alert == null) {
            alert = new Alert(titleText, messageText, null, alertType);
            alert.setTimeout(timeoutMs);
        } else {
            // Every property the creation path sets is overwritten here, so no text, type or
            // timeout from the previous message carries over.
            alert.setTitle(titleText);
            alert.setString(messageText);
            alert.setType(alertType);
            alert.setTimeout(timeoutMs);
        }
        return alert;
    }

    public List getPlacesList() {
        if (placesList == null) {
            // Selecting a row of an implicit list sends List.SELECT_COMMAND.
            placesList = new List("Places List", List.IMPLICIT);
            placesList.addCommand(getAddPlaceCommand());
            placesList.addCommand(getBackCommand());
            placesList.addCommand(getSelectCommand());
            placesList.addCommand(getEditPlaceCommand());
            placesList.addCommand(getRemovePlaceCommand());
            placesList.addCommand(getAddFromListCommand());
            placesList.setCommandListener(this);
            // Rows are filled once from the store in index order; afterwards the add, edit and
            // remove handlers change rows one at a time instead of rebuilding the list.
            int count = placeStore.getPlaceCount();
            for (int i = 0; i < count; ++i) {
                placesList.append(placeStore.getPlace(i).name, null);
            }
        }
        return placesList;
    }

    public void placesListAction() {
        // The selected row's name is the key. The place becomes current, the clock takes its time
        // zone, and both flags send the wait screen through a full recalculation.
        String key = getPlacesList().getString(getPlacesList().getSelectedIndex());
        placeStore.selectPlace(placeStore.findPlace(key));
        calendar.setTimeZone(placeStore.getCurrentPlace().getTimeZone());
        updatePending = true;
        restartPending = true;
        switchDisplayable(null, getWaitScreen());
    }

    public Command getBackCommand() {
        if (backCommand == null) {
            // One Back command serves the places list and the settings form.
            backCommand = new Command("Back", "Back", Command.BACK, 1);
        }
        return backCommand;
    }

    public Command getAddPlaceCommand() {
        if (addPlaceCommand == null) {
            addPlaceCommand = new Command("Add", "Add new place", Command.SCREEN, 3);
        }
        return addPlaceCommand;
    }

    public Command getSelectCommand() {
        if (selectCommand == null) {
            // Select makes the highlighted place the current one, the same as an implicit select.
            selectCommand = new Command("Select", "Set as default", Command.SCREEN, 2);
        }
        return selectCommand;
    }

    public Command getEditPlaceCommand() {
        if (editPlaceCommand == null) {
            editPlaceCommand = new Command("Edit", "Edit this place", Command.SCREEN, 5);
        }
        return editPlaceCommand;
    }

    public Command getRemovePlaceCommand() {
        if (removePlaceCommand == null) {
            removePlaceCommand = new Command("Remove", "Remove this place", Command.SCREEN, 6);
        }
        return removePlaceCommand;
    }

    public Command getScreenCommand() {
        if (screenCommand == null) {
            // The type is fixed at creation: BACK on the list when the app starts on the canvas,
            // SCREEN when it starts in the list, the reverse of the canvas's Hours List command.
            int commandType = startupMode == 16 ? Command.SCREEN : Command.BACK;
            screenCommand = new Command("Screen", "Screen", commandType, 0);
        }
        return screenCommand;
    }

    public Ticker getTicker() {
        if (ticker == null) {
            // One ticker is shared by the canvas, the hour list and the settings form; startApp
            // creates it, and the refresh methods use the field directly afterwards.
            ticker = new Ticker("");
        }
        return ticker;
    }

    /**
     * Rebuilds the 30 rows of hourList from allPeriods in the same order and highlights a row that
     * holds the clock. Glyph, name-in-image and current-only go to HourLord.buildImages.
     * Name-in-list adds a label such as "(Rahu kaal)" to the row text, on every row or, with
     * current-only, on the current rows alone.
     */
    private synchronized void refreshHourList(Place place, boolean showGlyph, boolean showNameInImage, boolean showNameInList, boolean currentOnlyName) {
        if (hourList != null) {
            hourList.deleteAll();
            ticker.setString(place.name + ", " + HourLord.formatTime(calendar.getTime().getTime(), calendar.getTimeZone(), false) + " Hours" + ", " + HourLord.formatDate(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR)));
            // The title names the first day hour; run later alternates it with the app name.
            String titleText = "Day of " + hourLords[0].getName();
            hourList.setTitle(titleText);
            TimeZone timeZone = place.getTimeZone();
            // The nearby special is looked up with forceInRange true, so only a period that holds
            // the clock can match a row; the fallback it may return is not one of the rows.
            HourLord currentHour = getThisHourLord(calendar.getTime());
            HourLord nearbySpecial = getSpecialPlanetNearby(calendar.getTime(), true);
            // A throwaway row is appended and deleted only to read the font the list uses for its
            // elements.
            hourList.append(titleText, null);
            Font listFont = hourList.getFont(0);
            hourList.delete(0);
            // The width of the label "88:88 - 88:88" stands for a full time range.
            int timeLabelWidth = listFont.stringWidth("88:88 - 88:88");
            // When the space beside the image is wider than a full "88:88 - 88:88" label, the time
            // range stays on one line and the name wraps below it.
            int imageWidth = getDisplay().getBestImageWidth(Display.LIST_ELEMENT);
            int imageHeight = getDisplay().getBestImageHeight(Display.LIST_ELEMENT);
            boolean showWrappedNames = hourList.getWidth() - imageWidth > timeLabelWidth;
            int selectedIndex = 0;
            if (waitScreen != null) {
                waitScreen.setText("75%");
            }
            // Images for all 30 rows are built in one call in allPeriods order, so images[i]
            // belongs to row i.
            Image[] images = HourLord.buildImages(allPeriods, imageWidth, imageHeight, currentHour, nearbySpecial, showGlyph, showNameInImage, currentOnlyName);
            if (waitScreen != null) {
                waitScreen.setText("90%");
            }
            for (int i = 0; i < 30; ++i) {
                String startTimeText = HourLord.formatTime(allPeriods[i].getStart(), timeZone, false) + " -";
                String endTimeText = " " + HourLord.formatTime(allPeriods[i].getEnd(), timeZone, false);
                String name = allPeriods[i].getName();
                // detail ends in a line break when the time range fits on one line, or in a space
                // otherwise, so the label always follows the end time.
                String detail = showWrappedNames ? endTimeText + "\n" : endTimeText + " ";
                if (showNameInList & !currentOnlyName) {
                    if (name.equalsIgnoreCase("rahu")) {
                        detail = detail + "(Rahu kaal)";
                    } else if (name.equalsIgnoreCase("gulika")) {
                        detail = detail + "(Gulika kaal)";
                    } else if (name.equalsIgnoreCase("yamag")) {
                        detail = detail + "(Yamakantaka)";
                    } else {
                        detail = detail + "(" + name + " hour)";
                    }
                }
                // selectedIndex takes a match only while it is still 0, so a match on row 0 leaves
                // it at 0 and a later match can still take it.
                if (currentHour.equals(allPeriods[i]) || nearbySpecial != null && nearbySpecial.equals(allPeriods[i])) {
                    if (showNameInList & currentOnlyName) {
                        if (name.equalsIgnoreCase("rahu")) {
                            detail = detail + "(Rahu kaal)";
                        } else if (name.equalsIgnoreCase("gulika")) {
                            detail = detail + "(Gulika kaal)";
                        } else if (name.equalsIgnoreCase("yamag")) {
                            detail = detail + "(Yamakantaka)";
                        } else {
                            detail = detail + "(" + name + " hour)";
                        }
                    }
                    if (selectedIndex == 0) {
                        selectedIndex = i;
                    }
                }
                if (showWrappedNames) {
                    hourList.append(startTimeText + detail, images[i]);
                } else {
                    hourList.append(startTimeText + "\n" + detail, images[i]);
                }
            }
            // Row 29 is the last, so it is selected directly; any other row is selected right
            // after the row below it.
            if (selectedIndex == 29) {
                hourList.setSelectedIndex(selectedIndex, true);
            } else {
                hourList.setSelectedIndex(selectedIndex + 1, true);
                hourList.setSelectedIndex(selectedIndex, true);
            }
        }
    }

    /**
     * The list is shown first, then the current place's row is highlighted.
     */
    public void displayPlacesList() {
        this.switchDisplayable(null, this.getPlacesList());
        this.placesList.setSelectedIndex(this.placeStore.indexOfCurrent(), true);
    }

    public void displaySettingsForm() {
        this.switchDisplayable(null, this.getSettingsForm());
        // In list mode screenMode is 16, which maps to no canvas options, so the canvas's previous
        // mode fills the form instead.
        if (this.screenMode != 16) {
            this.applySettingsFlags(this.screenMode, this.listMode, this.settings.isFullScreen(), this.textVisible);
        } else {
            this.applySettingsFlags(this.hourCanvas.getPreviousMode(), this.listMode, this.settings.isFullScreen(), this.textVisible);
        }
    }

    public void displayPlanetAlert(HourLord hourLord) {
        String name = hourLord.getName();
        // The "yamag" entry gets the longer title Yamakantaka; the description is looked up by the
        // lower-case name.
        String displayName = name.equalsIgnoreCase("yamag") ? "Yamakantaka" : name;
        this.switchDisplayable(null, this.getAlert(displayName, HourLord.describe(name.toLowerCase()), AlertType.INFO, Alert.FOREVER));
    }

    /**
     * Shows the fixed application information until dismissed.
     */
    public void displayAboutAlert() {
        this.switchDisplayable(null, this.getAlert("About", "Application: MimeNo. \nVersion: 1.0. \nDeveloped by: Rowan Vale. \nCopyright (c) 2013 Rowan Vale. For more details please visit www.mimeno-dev.example", AlertType.INFO, Alert.FOREVER));
    }

    public void displayHelpAlert() {
        // The help text lists the canvas key bindings and stays until dismissed.
        this.switchDisplayable(null, this.getAlert("Help", "Press and hold down-arrow to show on screen keyboard. In touch screen you can swap downwards to get on screen keyboard." + " Keys:\n LEFT=Reduce text size, \n RIGHT=Increase text size, \n" + " UP=Text scroll up, \n DOWN=Text scroll down, \n 1 = About day planet, \n" + " 2 = About hour planet, \n 3 = About next/hindu planet, \n 4 = Change date, \n" + " 5 = Toggle animation, \n 6 = Change place, \n 7 = Toggle text, \n" + " 8 = Toggle hindu planet, \n" + " 9 = Switch to list mode, \n" + " * = Help screen, \n # = Settings, \n 0 = Exit", AlertType.INFO, Alert.FOREVER));
    }

    public void planetsListAction() {
        // hourList rows were appended in allPeriods order, so the row index is also the period
        // index.
        int selectedIndex = this.hourList.getSelectedIndex();
        this.displayPlanetAlert(allPeriods[selectedIndex]);
    }

    public BackgroundTask getBackgroundTask() {
        // Each call gives the shared background task a new UpdateTask carrying the current
        // updatePending and restartPending. Before startApp has created the background task it
        // returns null and no task is attached.
        if (backgroundTask != null) {
            calcTask = new UpdateTask(this, updatePending, restartPending);
            backgroundTask.setTask(calcTask);
            return backgroundTask;
        }
        return null;
    }

    public WaitScreen getWaitScreen() {
        // Built again for each recalculation, since CONTINUE sets the field to null, and each new
        // screen gets a new task from getBackgroundTask. An existing screen only has its title
        // reset.
        if (waitScreen == null) {
            waitScreen = new WaitScreen(getDisplay());
            waitScreen.setTitle("MimeNo");
            waitScreen.setCommandListener(this);
            waitScreen.setFullScreenMode(fullScreen);
            // getBackgroundImage reads this wait screen's size, so it must run only after
            // waitScreen is assigned.
            waitScreen.setBackground(getBackgroundImage());
            waitScreen.setText("");
            waitScreen.setTextFont(getUiFont());
            waitScreen.setTask(getBackgroundTask());
            ScreenStyle style = new ScreenStyle();
            style.setColor(-1);
            style.setAlignment(0);
            waitScreen.setStyle(style);
        } else {
            waitScreen.setTitle("MimeNo");
        }
        return waitScreen;
    }

    public Image getBackgroundImage() {
        // Built once and cached. The /hg.png resource, or a blank 1 by 1 image if it cannot be
        // read, is centred on a backdrop at least as large as the screen. For a 240 by 320 screen
        // and a 200 by 300 picture the backdrop is 240 by 320 and the picture sits at 20, 10.
        if (backgroundImage == null) {
            backgroundImage = Image.createImage(1, 1);
            try {
                backgroundImage = Image.createImage("/hg.png");
            } catch (IOException ex) {
            }
            int screenWidth = waitScreen.getWidth();
            int screenHeight = waitScreen.getHeight();
            int imageWidth = backgroundImage.getWidth();
            int imageHeight = backgroundImage.getHeight();
            int tileWidth = imageWidth > screenWidth ? imageWidth : screenWidth;
            int tileHeight = imageHeight > screenHeight ? imageHeight : screenHeight;
            Image tile = HourLord.backdropTile();
            Image target = Image.createImage(tileWidth, tileHeight);
            Graphics g = target.getGraphics();
            // Tiles are drawn at multiples of the tile size from the top-left corner; drawing past
            // the target's edge is clipped.
            for (int y = 0; y < tileHeight; ++y) {
                for (int x = 0; x < tileWidth; ++x) {
                    g.drawImage(tile, x * tile.getWidth(), y * tile.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
            }
            g.drawImage(backgroundImage, Math.abs(tileWidth - imageWidth) / 2, Math.abs(tileHeight - imageHeight) / 2, Graphics.TOP | Graphics.LEFT);
            // The mutable drawing surface is copied into an immutable image, which replaces the
            // field.
            backgroundImage = Image.createImage(target);
        }
        return backgroundImage;
    }

    public Form getSettingsForm() {
        if (settingsForm == null) {
            // Item order matters: the handlers read each ChoiceGroup's flags by index.
            settingsForm = new Form("Settings", new Item[]{getMainScreenChoices(), getListChoices(), getStartupChoice()});
            settingsForm.setTicker(getTicker());
            settingsForm.addCommand(getSettingsOkCommand());
            settingsForm.addCommand(getBackCommand());
            settingsForm.setCommandListener(this);
        }
        return settingsForm;
    }

    public ChoiceGroup getMainScreenChoices() {
        if (mainScreenChoices == null) {
            // The flags are description, Hindu planet and animation in that order, matching
            // screenModeFlags and the OK handler.
            mainScreenChoices = new ChoiceGroup("Main Screen (check=show)", ChoiceGroup.MULTIPLE);
            mainScreenChoices.append("Planet description", null);
            mainScreenChoices.append("Hindu planet", null);
            mainScreenChoices.append("Animation On / Off", null);
            mainScreenChoices.setLayout(Item.LAYOUT_DEFAULT);
            mainScreenChoices.setFitPolicy(ChoiceGroup.TEXT_WRAP_ON);
            mainScreenChoices.setSelectedFlags(new boolean[]{false, false, false});
            mainScreenChoices.setPreferredSize(-1, -1);
            mainScreenChoices.setFont(0, getUiFont());
            mainScreenChoices.setFont(1, getUiFont());
            mainScreenChoices.setFont(2, getUiFont());
        }
        return mainScreenChoices;
    }

    public ChoiceGroup getListChoices() {
        if (planetListChoices == null) {
            // The four options are bits 1, 2, 4 and 8 of listMode, in this order.
            planetListChoices = new ChoiceGroup("Planet List (check=show)", ChoiceGroup.MULTIPLE);
            planetListChoices.append("Planet glyph/image", null);
            planetListChoices.append("Planet name in image", null);
            planetListChoices.append("Planet name in list", null);
            planetListChoices.append("^ for current time only", null);
            planetListChoices.setLayout(Item.LAYOUT_DEFAULT);
            planetListChoices.setFitPolicy(ChoiceGroup.TEXT_WRAP_ON);
            planetListChoices.setSelectedFlags(new boolean[]{false, false, false, false});
            planetListChoices.setPreferredSize(-1, -1);
            planetListChoices.setFont(0, getUiFont());
            planetListChoices.setFont(1, getUiFont());
            planetListChoices.setFont(2, getUiFont());
            planetListChoices.setFont(3, getUiFont());
        }
        return planetListChoices;
    }

    public Command getSettingsOkCommand() {
        if (settingsOkCommand == null) {
            // Also used by the date form; commandAction tells the two apart by displayable.
            settingsOkCommand = new Command("Ok", Command.OK, 0);
        }
        return settingsOkCommand;
    }

    public ChoiceGroup getStartupChoice() {
        if (startupChoice == null) {
            // Index 0 is full-screen mode and index 1 is starting in the hour list;
            // applySettingsFlags and the OK handler use these indexes.
            startupChoice = new ChoiceGroup("App Startup", ChoiceGroup.MULTIPLE);
            startupChoice.append("Fullscreen mode On", null);
            startupChoice.append("Start in \"Hours list\"", null);
            startupChoice.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_VCENTER | Item.LAYOUT_VEXPAND | Item.LAYOUT_2);
            startupChoice.setFitPolicy(ChoiceGroup.TEXT_WRAP_ON);
            startupChoice.setSelectedFlags(new boolean[]{false, false});
            startupChoice.setFont(0, getUiFont());
            startupChoice.setFont(1, getUiFont());
        }
        return startupChoice;
    }

    public Form getDateForm() {
        if (dateForm == null) {
            // The form holds a date picker and a read-only line with today's date.
            dateForm = new Form("Change Date", new Item[]{getDateField(), getTodayItem()});
            dateForm.addCommand(getSettingsOkCommand());
            dateForm.addCommand(getCancelCommand());
            dateForm.setCommandListener(this);
        }
        return dateForm;
    }

    public DateField getDateField() {
        if (dateField == null) {
            // The initial date is set only when the field is first created.
            dateField = new DateField("Enter New Date:", DateField.DATE, this.calendar.getTimeZone());
            dateField.setDate(this.calendar.getTime());
        }
        return dateField;
    }

    public StringItem getTodayItem() {
        if (todayItem == null) {
            // Computed once on first creation from the place that is current then, in its time
            // zone; later place changes do not update it.
            todayItem = new StringItem("Today:", HourLord.formatDay(Calendar.getInstance(this.placeStore.getCurrentPlace().getTimeZone()).getTime().getTime(), this.placeStore.getCurrentPlace().getTimeZone()), 0);
        }
        return todayItem;
    }

    public Font getUiFont() {
        if (uiFont == null) {
            // One medium proportional font serves the wait screen and every settings option.
            uiFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        }
        return uiFont;
    }

    public Alert getResetAlert() {
        if (resetAlert == null) {
            // The warning has no timeout, so it stays until one of its two commands is chosen.
            resetAlert = new Alert("Reset", "Warning! this will permanently remove all the places and settings you have saved in this app. On next startup, only the location \"New Delhi\" and the default settings will be available. The app needs to be shutdown. You have to manually re-start the app. Continue?", null, AlertType.WARNING);
            resetAlert.addCommand(getResetOkCommand());
            resetAlert.addCommand(getCancelResetCommand());
            resetAlert.setCommandListener(this);
            resetAlert.setTimeout(Alert.FOREVER);
        }
        return resetAlert;
    }

    public Command getResetOkCommand() {
        if (resetOkCommand == null) {
            resetOkCommand = new Command("Ok", "Ok", Command.EXIT, 0);
        }
        return resetOkCommand;
    }

    public Command getCancelResetCommand() {
        if (cancelResetCommand == null) {
            cancelResetCommand = new Command("Cancel", Command.CANCEL, 0);
        }
        return cancelResetCommand;
    }

    public Command getAddFromListCommand() {
        if (addFromListCommand == null) {
            addFromListCommand = new Command("Add...", "Add from list", Command.SCREEN, 4);
        }
        return addFromListCommand;
    }

    public List getAllCitiesList() {
        // The list is created on the first search only, and a call made before that returns null.
        // Later searches clear and refill the same list, and the search text is cleared after each
        // use.
        if (cityList == null) {
            if (citySearchActive) {
                cityList = new List("Available Places", List.IMPLICIT, CityTimeZones.findCities(cityListText), null);
                cityList.addCommand(getOkCommand());
                cityList.addCommand(getCancelCommand());
                cityList.setCommandListener(this);
                cityList.setFitPolicy(List.TEXT_WRAP_OFF);
                cityListText = "";
            }
        } else if (citySearchActive) {
            cityList.deleteAll();
            String[] names = CityTimeZones.findCities(cityListText);
            for (int i = 0; i < names.length; ++i) {
                cityList.append(names[i], null);
            }
            cityListText = "";
        }
        return cityList;
    }

    public void allCitiesListAction() {
        // Clearing the flag first keeps the getAllCitiesList calls below from refilling the list
        // before the chosen row is read.
        citySearchActive = false;
        String name = getAllCitiesList().getString(getAllCitiesList().getSelectedIndex());
        System.out.println(name);
        System.out.println(CityTimeZones.findCityEntry(name));
        // The place is built from the city's table entry, not from form fields.
        selectedPlace = new Place(CityTimeZones.findCityEntry(name));
        String errorText = "";
        try {
            this.placeStore.addPlace(selectedPlace);
            this.placesList.append(selectedPlace.name, null);
        } catch (RecordStoreNotOpenException ex) {
            errorText = ex.getMessage();
            return;
        } catch (RecordStoreFullException ex) {
            errorText = ex.getMessage();
            return;
        } catch (RecordStoreException ex) {
            errorText = ex.getMessage();
            return;
        } finally {
            if (errorText.equals("")) {
                switchDisplayable(getAlert("Place Added", "Place " + selectedPlace.name + " is added successfully", AlertType.CONFIRMATION, 3000), getPlacesList());
                if (placesList.isShown()) {
                    placesList.setSelectedIndex(placeStore.indexOfCurrent(), true);
                }
            } else {
                switchDisplayable(getAlert("Failed", errorText, AlertType.ERROR, 7000), getPlacesList());
            }
            // Dropping the shared alert makes the next getAlert build a new instance instead of
            // altering the one still on screen.
            alert = null;
        }
    }

    public Form getSearchCitiesForm() {
        if (searchForm == null) {
            searchForm = new Form("Available Places", new Item[]{getSearchField()});
            searchForm.addCommand(getCancelCommand());
            searchForm.addCommand(getOkCommand());
            searchForm.setCommandListener(this);
        }
        return searchForm;
    }

    public TextField getSearchField() {
        if (searchField == null) {
            // Starts empty and accepts up to 32 characters of any kind.
            searchField = new TextField("Search:", null, 32, TextField.ANY);
        }
        return searchField;
    }

    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    /**
     * Clears the screen and lets destroyApp stop the worker and save and close the store; only
     * then is the store deleted if a reset was asked for, since a record store that is still open
     * cannot be deleted. A failed delete is ignored.
     */
    public void exitMIDlet() {
        switchDisplayable(null, null);
        destroyApp(true);
        if (resetRequested) {
            try {
                RecordStore.deleteRecordStore("Places");
            } catch (RecordStoreException ex) {
            }
        }
        notifyDestroyed();
    }

    public void startApp() {
        // After a pause only the worker thread is restarted. On the first start the settings are
        // read, the canvas and list are built with their commands, and startMIDlet runs the first
        // calculation.
        if (paused) {
            resumeMIDlet();
        } else {
            listMode = this.settings.getListMode();
            fullScreen = this.settings.isFullScreen();
            screenMode = this.settings.getStartupMode();
            startupMode = this.settings.getStartupMode();
            textVisible = this.settings.textVisible.equalsIgnoreCase("1");
            // The canvas title shows the hour and minute of calendar, which at this point holds
            // the system time in the current place's zone.
            hourCanvas = new MimeNoCanvas("MimeNo [" + HourLord.formatHourMinute(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false) + "]", screenMode, calendar, textVisible);
            hourCanvas.setTicker(getTicker());
            hourCanvas.setFullScreen(fullScreen);
            // The canvas keeps the mode saved from before the list was opened and returns to it
            // when the list is left.
            hourCanvas.setPreviousMode(this.settings.getPreviousMode());
            hourCanvas.addCommand(getChangePlaceCommand());
            hourCanvas.addCommand(getHoursListCommand());
            hourCanvas.addCommand(getToggleTextCommand());
            hourCanvas.addCommand(getTogglePlanetsCommand());
            hourCanvas.addCommand(getSettingsCommand());
            hourCanvas.addCommand(getChangeDateCommand());
            hourCanvas.addCommand(getHelpCommand());
            hourCanvas.addCommand(getAboutCommand());
            hourCanvas.addCommand(getResetCommand());
            hourCanvas.setCommandListener(this);
            hourList = new List("MimeNo", List.IMPLICIT);
            hourList.setTicker(getTicker());
            hourList.addCommand(getChangePlaceCommand());
            hourList.addCommand(getScreenCommand());
            hourList.setCommandListener(this);
            hourList.setFitPolicy(List.TEXT_WRAP_ON);
            hourList.addCommand(getSettingsCommand());
            hourList.addCommand(getChangeDateCommand());
            hourList.addCommand(getAboutCommand());
            hourList.addCommand(getResetCommand());
            // Exit goes on whichever screen the app starts in.
            if (startupMode == 16) {
                hourList.addCommand(getExitCommand());
            } else {
                hourCanvas.addCommand(getExitCommand());
            }
            // The background task must exist before startMIDlet, because getWaitScreen attaches
            // the UpdateTask through getBackgroundTask, which returns null without it.
            backgroundTask = new BackgroundTask();
            startMIDlet();
        }
        // Cleared on both paths, so the next pauseApp and run see a running app.
        paused = false;
    }

    public void pauseApp() {
        // Setting paused makes run leave its loop at the next check, and join waits for that; an
        // interrupted wait interrupts the worker instead. Nothing happens if no worker is running.
        if (workerThread != null && workerThread.isAlive()) {
            paused = true;
            try {
                workerThread.join();
            } catch (InterruptedException ex) {
                workerThread.interrupt();
            } finally {
                workerThread = null;
            }
        }
    }

    /**
     * Stops the worker as pauseApp does and writes the start-up mode, animation state and previous
     * canvas mode into settings as strings. It then stops the canvas animation, saves and closes
     * the store, ignores store and sleep errors, and sets placeStore to null.
     */
    public void destroyApp(boolean unconditionalDestroy) {
        if (workerThread != null) {
            if (workerThread.isAlive()) {
                paused = true;
                try {
                    workerThread.join();
                } catch (InterruptedException ex) {
                    workerThread.interrupt();
                } finally {
                    workerThread = null;
                }
            }
            workerThread = null;
        }
        this.settings.startupMode = String.valueOf(startupMode);
        this.settings.textVisible = this.textVisible ? "1" : "0";
        this.settings.previousMode = String.valueOf(hourCanvas.getPreviousMode());
        hourCanvas.stopAnimation();
        try {
            placeStore.saveSettings(settings);
            // A half-second pause separates the save from the close.
            Thread.sleep(500L);
            placeStore.close();
        } catch (RecordStoreNotOpenException ex) {
        } catch (RecordStoreException ex) {
        } catch (InterruptedException ex) {
        }
        placeStore = null;
    }

    /**
     * Recomputes the current hour, next hour and nearby special from the existing schedule, then
     * has the canvas rebuild its planet images, writing 45% to 70% progress to any wait screen.
     * The special is looked up with forceInRange false, so an upcoming period is shown when none
     * holds the clock.
     */
    private synchronized void updateHourView(Place place) {
        if (hourCanvas != null) {
            if (waitScreen != null) {
                waitScreen.setText("45%");
            }

            ticker.setString(place.name + ", " + HourLord.formatTime(calendar.getTime().getTime(), calendar.getTimeZone(), false) + " Hours" + ", " + HourLord.formatDate(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR)));
            hourCanvas.setTitle("MimeNo");
            currentHourLord = getThisHourLord(calendar.getTime());
            nextHourLord = getNextHourLord(currentHourLord);
            specialNearbyLord = getSpecialPlanetNearby(calendar.getTime(), false);
            // The canvas mode is copied into screenMode before the images are rebuilt and applied
            // to the canvas again afterwards.
            screenMode = hourCanvas.getMode();
            hourCanvas.setPlaceName(place.name);
            if (waitScreen != null) {
                waitScreen.setText("50%");
            }

            Image backBuffer = hourCanvas.createBackBuffer();
            Image[] planetImages = hourCanvas.buildPlanetImages(backBuffer, hourLords[0], currentHourLord, nextHourLord, specialNearbyLord, calendar);
            hourCanvas.setImages(planetImages);
            if (waitScreen != null) {
                waitScreen.setText("70%");
            }

            hourCanvas.setMode(screenMode);
        }
    }

    /**
     * Fills the settings form through the reverse mappings. The parameters hide the fields of the
     * same names; only the start-up check box reads the startupMode field.
     */
    private synchronized void applySettingsFlags(int screenMode, int listMode, boolean fullScreen, boolean textVisible) {
        mainScreenChoices.setSelectedFlags(screenModeFlags(screenMode, textVisible));
        planetListChoices.setSelectedFlags(listModeFlags(listMode));
        startupChoice.setSelectedIndex(0, fullScreen);
        startupChoice.setSelectedIndex(1, startupMode == 16);
    }

    /**
     * Returns the hour whose half-open span, start inclusive and end exclusive, holds date, or
     * null when none does. That happens before the first sunrise, after the last night hour, or in
     * the few milliseconds lost to truncation at the end of the day hours.
     */
    public synchronized HourLord getThisHourLord(Date date) {
        Calendar dateCalendar = Calendar.getInstance(this.placeStore.getCurrentPlace().getTimeZone());
        dateCalendar.setTime(date);
        long datePoint = dateCalendar.getTime().getTime();
        for (int i = 0; i < this.hourLords.length; ++i) {
            long hourStart = this.hourLords[i].getStart();
            long hourEnd = this.hourLords[i].getEnd();
            if (hourEnd <= datePoint || datePoint < hourStart) {
                continue;
            }
            return this.hourLords[i];
        }
        return null;
    }

    public synchronized HourLord getNextHourLord(HourLord hourLord) {
        // A missing hour, or one named "NA", has no successor.
        if (hourLord == null || hourLord.getName().equals("NA")) {
            return null;
        }
        long lordStart = hourLord.getStart();
        // Finds the hour that contains the given hour's start and returns the entry after it;
        // after index 23, or when no hour matches, the next day's first hour is returned.
        for (int i = 0; i < this.hourLords.length; ++i) {
            long nextHourStart = this.hourLords[i].getStart();
            long nextHourEnd = this.hourLords[i].getEnd();
            if (nextHourEnd <= lordStart || lordStart < nextHourStart) {
                continue;
            }
            return i == 23 ? this.nextDayLord : this.hourLords[i + 1];
        }
        return this.nextDayLord;
    }

    /**
     * Returns the first special period, in start order, that holds date. If none does and
     * forceInRange is false, the first one starting later is returned. In all other cases,
     * including when every period has started, it returns fallbackSpecial, the next day's earliest
     * period.
     */
    public HourLord getSpecialPlanetNearby(Date date, boolean forceInRange) {
        Calendar dateCalendar = Calendar.getInstance(this.placeStore.getCurrentPlace().getTimeZone());
        dateCalendar.setTime(date);
        long datePoint = dateCalendar.getTime().getTime();
        for (int i = 0; i < this.specialPeriods.length; ++i) {
            long specialStart = this.specialPeriods[i].getStart();
            long specialEnd = this.specialPeriods[i].getEnd();
            if (specialEnd <= datePoint || datePoint < specialStart) {
                continue;
            }
            return this.specialPeriods[i];
        }
        if (!forceInRange) {
            for (int i = 0; i < this.specialPeriods.length; ++i) {
                long specialStart = this.specialPeriods[i].getStart();
                if (specialStart <= datePoint) {
                    continue;
                }
                return this.specialPeriods[i];
            }
        }
        return this.fallbackSpecial;
    }

    /**
     * Loops until the worker field is null, a recalculation is pending or the app is paused,
     * sleeping a second per pass. Each pass handles at most one canvas request, sets the clock,
     * switches to the list or alternates its title, and rebuilds on resize. It also updates the
     * ticker each minute and returns to the wait screen when the current hour or special period
     * ends. The flag test is repeated between steps so that a change made by another thread ends
     * the pass early.
     */
    public void run() {
        int tick = 0;

        while (workerThread != null && !restartPending && !updatePending && !paused) {
            // Requests are checked in a fixed order, and only the first pending one in that order
            // is consumed in a pass.
            if (hourCanvas != null && hourCanvas.isShown()) {
                if (hourCanvas.isExiting()) {
                    paused = true;
                } else if (hourCanvas.consumeDayRequest()) {
                    displayPlanetAlert(hourLords[0]);
                } else if (hourCanvas.consumeHourRequest()) {
                    displayPlanetAlert(currentHourLord);
                } else if (hourCanvas.consumeNextRequest()) {
                    // A next-planet request shows the special period when the canvas mode includes
                    // the Hindu planet (4 or 8), and the next hour otherwise.
                    boolean nextPlanetFlag = screenModeFlags(hourCanvas.getMode(), textVisible)[1];
                    if (nextPlanetFlag) {
                        displayPlanetAlert(specialNearbyLord);
                    } else {
                        displayPlanetAlert(nextHourLord);
                    }
                } else if (hourCanvas.consumeHelpRequest()) {
                    displayHelpAlert();
                } else if (hourCanvas.consumeSettingsRequest()) {
                    displaySettingsForm();
                } else if (hourCanvas.consumePlaceRequest()) {
                    displayPlacesList();
                } else if (hourCanvas.consumeDateRequest()) {
                    this.switchDisplayable(null, getDateForm());
                }
                // textVisible follows the canvas animation state, so the value saved on exit is
                // the canvas's own.
                textVisible = hourCanvas.animating;
            }

            if (workerThread == null || restartPending || updatePending || paused) {
                break;
            }

            // The clock is the system time shifted by dateOffset, so a changed date keeps
            // advancing in real time.
            calendar.setTime(new Date(System.currentTimeMillis() + dateOffset));
            screenMode = hourCanvas != null ? hourCanvas.getMode() : 0;
            // When the canvas has been set to mode 16 and is still on screen, the list replaces
            // it.
            if (screenMode == 16 && hourList != null && hourCanvas.isShown()) {
                switchDisplayable(null, hourList);
            }

            // The list title alternates every four seconds.
            if (hourList != null && hourList.isShown()) {
                // Since the loop sleeps about a second, drift can skip or repeat a multiple of
                // four.
                if (calendar.get(Calendar.SECOND) % 4 == 0) {
                    tick = tick == 0 ? 1 : 0;
                }
                if (tick != 0) {
                    hourList.setTitle("Day of " + hourLords[0].getName());
                } else {
                    hourList.setTitle("MimeNo");
                }
            }

            if (workerThread == null || restartPending || updatePending || paused) {
                break;
            }

            // A width change always triggers a rebuild, and a height change does only while the
            // canvas is shown and not in list mode. The new size is recorded first, so one change
            // triggers one rebuild.
            if (lastWidth != hourCanvas.getWidth() || (lastHeight != hourCanvas.getHeight() && screenMode != 16 && hourCanvas.isShown())) {
                lastWidth = hourCanvas.getWidth();
                lastHeight = hourCanvas.getHeight();
                if (!updatePending) {
                    updateHourView(placeStore.getCurrentPlace());
                }
            }

            // Runs at second 0 of each minute in canvas mode only; since each pass takes at least
            // a second, a pass that drifts past second 0 skips that minute's update.
            if (calendar.get(Calendar.SECOND) % 60 == 0 && screenMode != 16 && hourCanvas.isShown()) {
                ticker.setString(placeStore.getCurrentPlace().name + ", " + HourLord.formatTime(calendar.getTime().getTime(), calendar.getTimeZone(), false) + " Hours" + ", " + HourLord.formatDate(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR)));
                if (!updatePending) {
                    hourCanvas.updateInfoPanels();
                }
            }

            if (workerThread == null || restartPending || updatePending || paused) {
                break;
            }

            // The schedule is rebuilt when the clock passes the end of the current hour or of the
            // nearby special period, or when the canvas reports a text change, provided the canvas
            // or the list is on screen. With the current hour ending at 10:47:12, the pass at
            // 10:47:13 sets both flags and shows the wait screen.
            if ((calendar.getTime().getTime() > currentHourLord.getEnd() || calendar.getTime().getTime() > specialNearbyLord.getEnd() || hourCanvas.consumeTextChanged()) && (hourCanvas.isShown() || hourList.isShown())) {
                // Passing the end of the last night hour means the whole schedule is over, so
                // dataChanged is set as well.
                if (calendar.getTime().getTime() > hourLords[hourLords.length - 1].getEnd()) {
                    dataChanged = true;
                }
                // The three lords are cleared because the old schedule no longer holds the clock;
                // updateHourView sets them again.
                currentHourLord = null;
                nextHourLord = null;
                specialNearbyLord = null;
                restartPending = true;
                updatePending = true;
                switchDisplayable(null, getWaitScreen());
            }

            if (workerThread == null || restartPending || updatePending || paused) {
                break;
            }

            // Redraws the canvas on each pass; the checks around it end the pass as soon as a flag
            // changes.
            hourCanvas.refreshScreen();

            if (workerThread == null || restartPending || updatePending || paused) {
                break;
            }

            try {
                Thread.sleep(1000L);
            } catch (InterruptedException ex) {
                // An interrupted sleep interrupts the worker again, and the loop goes on to its
                // next flag test.
                if (workerThread != null) {
                    workerThread.interrupt();
                }
            }
        }

        // When the loop ended because the canvas asked to exit, the wait screen is shown; its
        // CONTINUE handler then sees paused and the exiting canvas and starts no new worker.
        if (paused && hourCanvas.isExiting()) {
            switchDisplayable(null, getWaitScreen());
        }
    }

    /**
     * Any add, change or delete in the store, including those made by this class, marks
     * dataChanged.
     */
    public void recordAdded(RecordStore store, int recordId) {
        dataChanged = true;
    }

    public void recordChanged(RecordStore store, int recordId) {
        dataChanged = true;
    }

    public void recordDeleted(RecordStore store, int recordId) {
        dataChanged = true;
    }

    /**
     * Progress text goes nowhere when no wait screen is up, so callers can report it at any time.
     */
    public void setWaitScreenText(String text) {
        if (waitScreen != null) {
            waitScreen.setText(text);
        }
    }

    /**
     * The static accessors below take the instance as a parameter and give other code in the
     * package the private flags, screens, store, clock and worker thread.
     */
    static boolean isRestartPending(MimeNo midlet) {
        return midlet.restartPending;
    }

    static boolean isUpdatePending(MimeNo midlet) {
        return midlet.updatePending;
    }

    static boolean isPaused(MimeNo midlet) {
        return midlet.paused;
    }

    /**
     * Setting paused to true makes run leave its loop at its next flag test.
     */
    static void setPaused(MimeNo midlet, boolean paused) {
        midlet.paused = paused;
    }

    static WaitScreen getWaitScreenOf(MimeNo midlet) {
        return midlet.waitScreen;
    }

    static MimeNoCanvas getHourCanvas(MimeNo midlet) {
        return midlet.hourCanvas;
    }

    static Thread getWorkerThread(MimeNo midlet) {
        return midlet.workerThread;
    }

    /**
     * Setting the field to null makes run stop at its next flag test.
     */
    static void setWorkerThread(MimeNo midlet, Thread thread) {
        midlet.workerThread = thread;
    }

    static PlaceStore getPlaceStore(MimeNo midlet) {
        return midlet.placeStore;
    }

    static Place getSelectedPlace(MimeNo midlet) {
        return midlet.selectedPlace;
    }

    static void setSelectedPlace(MimeNo midlet, Place place) {
        midlet.selectedPlace = place;
    }

    static boolean isDataChanged(MimeNo midlet) {
        return midlet.dataChanged;
    }

    static void setDataChanged(MimeNo midlet, boolean dataChanged) {
        midlet.dataChanged = dataChanged;
    }

    static Calendar getCalendar(MimeNo midlet) {
        return midlet.calendar;
    }

    /**
     * Runs the private synchronized builders on the given instance, so they hold its lock like the
     * hour lookups do.
     */
    static void updateHourScheduleOf(MimeNo midlet, Place place, Date date) {
        midlet.updateHourSchedule(place, date);
    }

    static void updateHourViewOf(MimeNo midlet, Place place) {
        midlet.updateHourView(place);
    }

    static void refreshHourListOf(MimeNo midlet, Place place, boolean showGlyph, boolean showNameInImage, boolean showNameInList, boolean currentOnlyName) {
        midlet.refreshHourList(place, showGlyph, showNameInImage, showNameInList, currentOnlyName);
    }

    /**
     * The mapping needs no instance state; the parameter only keeps the accessor form.
     */
    static boolean[] getListModeFlags(MimeNo midlet, int mode) {
        return listModeFlags(mode);
    }

    /**
     * Returns the debug field, which nothing sets; it is the switch for RefreshThread and the
     * prints in UpdateTask.
     */
    static boolean isDebug(MimeNo midlet) {
        return midlet.debug;
    }
}
