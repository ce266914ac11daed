package mimeno;

import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Record 1 holds the current place followed by the settings; every other record holds one place.
 * The places vector mirrors the records other than 1, in enumeration order.
 */
public final class PlaceStore {
    private volatile RecordStore recordStore = null;

    /**
     * First record of the storage is reserved for persisting the settings and
     * current place in use.
     */
    private Place currentPlace = null;
    private Settings settings = null;
    private Vector places = new Vector();
    private boolean dirty = false;

    /**
     * Scratch fields reused by every method that reads or writes records.
     */
    private int recordId;
    private String serialized, raw, buffer;
    private RecordEnumeration recordEnum;


    PlaceStore() {
    }

    public final void open(final String storeName) throws RecordStoreException {
        places = new Vector();

        // Will throw RecordStoreException if something goes wrong.
        recordStore = RecordStore.openRecordStore(storeName, true);

        // loadPlaces also sets currentPlace and settings from record 1, and the loop below reads
        // currentPlace.name.
        places = loadPlaces();

        if (!places.isEmpty()) {
            try {
                // Current place present?
                boolean currentPresent = false;
                // The stored current place is matched by name; if no loaded place has that name,
                // the first place becomes current and record 1 is rewritten.
                for (int i = 0; i < places.size(); i++) {
                    if (((Place) places.elementAt(i)).name.equals(
                            currentPlace.name)) {
                        currentPresent = true;
                        break;
                    }
                }

                if (!currentPresent) {
                    currentPlace = (Place) places.elementAt(0);
                    serialized = serialize(currentPlace, settings);
                    recordStore.setRecord(1, serialized.getBytes(), 0, serialized.getBytes().
                                   length);
                }

            }
            catch (InvalidRecordIDException e) {
                // Should not happen.
                throw new RecordStoreException(e.getMessage());
            }

        } else {
            // Initialize the record store with a default place and default settings.
            addPlace(Place.defaultPlace());

            // saveSettings needs a non-empty places list, which the addPlace call above has just
            // made.
            saveSettings(new Settings(false, 13, 8, 8, true));

            // Places object must be synced to the actual store contents.
            places = loadPlaces();
        }

    }

    /**
     * An empty store is deleted on close. Afterwards places is null.
     */
    public final void close() throws RecordStoreException {
        if (recordStore.getNumRecords() == 0) {
            // delete the storage if it's empty.
            String name = recordStore.getName();
            recordStore.closeRecordStore();
            RecordStore.deleteRecordStore(name);
        }
        else {
            recordStore.closeRecordStore();
        }
        places = null;
    }


    /**
     * Deletes the current record store and creates a new one with default
     * contents.
     */
    public final void recreate(String storeName) throws RecordStoreException {
       // An open store cannot be deleted, so it is closed first unless close() has done so. The
       // store is empty after deletion, so open writes the default place and settings.
       try {
           recordStore.closeRecordStore();
       } catch (RecordStoreNotOpenException e) {
       }
       RecordStore.deleteRecordStore(storeName);
       open(storeName);
    }

    private boolean hasPlace(String placeName) {
        if (this.findPlace(placeName) == null) {
            return false;
        } else {
            return true;
        }
    }

    public final void addListener(RecordListener listener) {
        recordStore.addRecordListener(listener);
    }

    /**
     * Adds a place. Throws a RecordStoreException
     * if a place with the same name already exists.
     * Added records are positioned at the end of the storage.
     */
    public synchronized final boolean addPlace(final Place place) throws RecordStoreException {
        // Place names must be unique; equality is by exact name.
        if (hasPlace(place.name)) {
            throw new RecordStoreException("Place " + place.name +
                                           " already exists. Please enter a different place. To edit that place, select it and use edit option.");
        }

        serialized = serialize(place);


        // A store that already has records only gains one new place record.
        if (recordStore.getNumRecords() != 0) {
            recordStore.addRecord(serialized.getBytes(), 0,
                            serialized.getBytes().length);
            // Put the place into memory.
            places.addElement(place);
            return true;
        }
        else {
            // In an empty store this first record gets ID 1 and becomes the settings record. It
            // holds no settings part until saveSettings rewrites it.
            recordStore.addRecord(serialized.getBytes(), 0,
                            serialized.getBytes().length);
            // Put the place into memory.
            places.addElement(place);

            /**
             * In an empty store the first added record gets ID 1, which is the
             * settings record; the place itself is stored again as a separate record.
             */
            try {
                // Make a copy of the record with the ID 1.
                recordStore.addRecord(serialized.getBytes(), 0,
                        serialized.getBytes().length);

            } catch (RecordStoreException e) {
                // Copy failed. Rewrite record 1 and rethrow.
                recordStore.setRecord(1, serialized.getBytes(), 0,
                                      serialized.getBytes().length);
                // currentPlace stays unchanged when the copy fails.
                throw e;
            }
            currentPlace = place;

            return true;

        }

    }

    /**
     * Removes a place. The settings record is never removed.
     * @return true if the semantics of the operation were fulfilled, false otherwise.
     */
    public synchronized final boolean removePlace(final Place place) throws RecordStoreException {
        // At least two places must be loaded. Record 1 is never deleted.
        boolean success = false;

        // Check for the pathological case of only records present being
        // the settings.
        if (places.isEmpty()) {
            throw new RecordStoreException("Nothing to be removed.");
        }

        if (places.size() == 1) {
            throw new RecordStoreException("Last record cannot be removed.");
        }

        /**
         * Remove the corresponding record but don't touch the settings record.
         */
        int foundCount = 0;
        // Stays -1 when no matching record was deleted.
        int removedIndex = -1;
        recordEnum = recordStore.enumerateRecords(null, null, true);
        while (recordEnum.hasNextElement()) {
            recordId = recordEnum.nextRecordId();
            raw = new String(recordStore.getRecord(recordId));
            // The record other than 1 whose first field is the name is deleted.
            if (raw.startsWith(place.name + ";") && recordId != 1) {
                recordStore.deleteRecord(recordId);
                foundCount += 1;
                break;
            }

        }
        recordEnum.destroy();

        // Remove the Place object from memory.
        if (foundCount > 0) {
            removedIndex = places.indexOf(place);
            places.removeElementAt(removedIndex);
            // foundCount reaches 2 only when both the record and the in-memory entry were removed.
            foundCount += 1;
        }

        // Check current if removed is a match.
        if (place.name.equals(currentPlace.name)) {
            /**
             * NOTE! This branching relies on elements moving to fill a deleted
             * entry and depends on the consistency of the loaded collection
             * with underlying storage.
             */
            int newIndex = 0;
            // The new current place is the one that slid into the removed slot, else the previous
            // one, else index 0. Example: with [A,B,C], removing C at index 2 leaves size 2, so B
            // at index 1 becomes current. Removing A at index 0 makes B current.
            if (removedIndex < places.size() && removedIndex >= 0) {
                newIndex = removedIndex;
            }
            else if (removedIndex - 1 < places.size() && removedIndex - 1 >= 0) {
                newIndex = removedIndex - 1;
            }
            else if (removedIndex + 1 < places.size() && removedIndex + 1 >= 0) {
                newIndex = removedIndex + 1;
            }

            currentPlace = (Place) places.elementAt(newIndex);
            // Update settings record
            serialized = serialize(currentPlace, settings);
            // Record 1 is rewritten so the new current place survives a restart.
            recordStore.setRecord(1, serialized.getBytes(), 0, serialized.getBytes().length);

        }

        if (foundCount == 2) {
            success = true;
        }
        return success;
    }

    /**
     * Returns true only when both a record and the in-memory entry were replaced.
     */
    public synchronized final boolean updatePlace(final Place place) throws RecordStoreException {
        boolean success = false;
        if (places.isEmpty()) {
            throw new RecordStoreException(
                    "Cannot update in empty record store.");
        }

        serialized = serialize(place);

        int foundCount = 0;
        recordEnum = recordStore.enumerateRecords(null, null, true);
        // Replace the matching entry.
        while (recordEnum.hasNextElement()) {
            recordId = recordEnum.nextRecordId();
            raw = new String(recordStore.getRecord(recordId));
            // Matches the record other than 1 whose first field is the name; record 1 is rewritten
            // below when the place is current.
            if (raw.startsWith(place.name + ";") && recordId != 1) {
                recordStore.setRecord(recordId, serialized.getBytes(), 0,
                                      serialized.getBytes().length);
                foundCount += 1;
                break;
            }

        }
        recordEnum.destroy();

        /**
         * Update the corresponding object in memory. This operation must be
         * performed only if the corresponding record was found and updated in
         * the storage, otherwise application state will mismatch with that of storage.
         */
        int updatedIndex;
        if (foundCount == 1) {
            updatedIndex = places.indexOf(place);
            places.setElementAt(place, updatedIndex);
            foundCount += 1;
        }

        // Check if updated is current.
        if (place.name.equals(this.currentPlace.name) && !places.isEmpty()) {
            this.currentPlace = place;
            // Update settings record
            serialized = serialize(this.currentPlace, settings);
            recordStore.setRecord(1, serialized.getBytes(), 0, serialized.getBytes().length);
        }

        if (foundCount == 2) {
            success = true;
        }
        return success;
    }


    /**
     * Writes the given settings together with the current place to the
     * settings record.
     * @throws RecordStoreException if no places are loaded.
     */
    public synchronized final boolean saveSettings(final Settings settings) throws RecordStoreException {
        // Record 1 must exist; it is created by addPlace on an empty store. The settings field
        // takes the saved value, so later rewrites of record 1 keep it.
        if (places.isEmpty()) {
            throw new RecordStoreException(
                    "Cannot update in empty record store.");
        }

        // Update settings record
        serialized = serialize(currentPlace, settings);
        recordStore.setRecord(1, serialized.getBytes(), 0, serialized.getBytes().
                       length);
        this.settings = settings;
        return true;
    }

    public final Settings getSettings() {
        return settings;
    }

    /**
     * @return current place instance
     **/
    public final Place getCurrentPlace() {
        return currentPlace;
    }

    /**
     * Make this place current one, i.e. the one in use. A place must exist in storage before it is made current.
     * @param newCurrent
     * @return true if operation was successful false otherwise.
     */
    public final boolean selectPlace(Place newCurrent) {
        // currentPlace is assigned before the write, so it stays changed even when false is
        // returned.
        if (hasPlace(newCurrent.name)) {
            try {
                currentPlace = newCurrent;
                // Update settings record
                serialized = serialize(currentPlace, settings);
                recordStore.setRecord(1, serialized.getBytes(), 0, serialized.getBytes().length);
            }
            catch (RecordStoreException e) {
                return false;
            }
            return true;

        }
        else {
            return false;
        }
    }

    /**
     * Returns the first place whose name equals placeName exactly, or null.
     */
    public final Place findPlace(String placeName) {
        for (int i = 0; i < places.size(); i++) {
            if (((Place) places.elementAt(i)).name.equals(placeName)) {
                return (Place) places.elementAt(i);
            }
        }
        return null;
    }


    /**
     * @return index if the place object is found in records, otherwise -1;
     */
    public final int indexOfCurrent() {
        // Returns -1 when the current place is no longer in the list.
        int retval = -1;
        for (int i = 0; i < places.size(); i++) {
            if (((Place) places.elementAt(i)).name.equals(currentPlace.name)) {
                return i;
            }

        }
        return retval;
    }

    public final int getPlaceCount() {
        return places.size();
    }

    public final Place getPlace(int i) {
        return (Place) places.elementAt(i);
    }

    /**
     * Six fields, so the settings appended by the two-argument overload start at field 6, where
     * Settings(String) reads them.
     */
    private String serialize(Place place) {
        buffer = place.name + ";" +
                place.latitude + ";" + place.north +
                ";" + place.longitude + ";" + place.east + ";" +
                place.timeZone;
        return buffer;
    }

    private String serialize(Place place, Settings settings) {
        buffer = place.name + ";" +
                place.latitude + ";" + place.north +
                ";" + place.longitude + ";" + place.east + ";" +
                place.timeZone + ";" + settings.toString();
        return buffer;
    }

    /**
     * Record 1 is not added to the returned vector; it sets currentPlace and settings instead.
     */
    private Vector loadPlaces() throws RecordStoreException {
        // Will throw RecordStoreException.
        try {

            recordEnum = recordStore.enumerateRecords(null, null, true);
            Vector newPlaces = new Vector(recordEnum.numRecords());

            // Cope with empty store at a later stage.
            while (recordEnum.hasNextElement()) {
                recordId = recordEnum.nextRecordId();

            raw = new String(recordStore.getRecord(recordId));
            // First record reserved for current place and settings object.
            if (recordId != 1) {
                newPlaces.addElement(new Place(raw));
            }
            else {
                currentPlace = new Place(raw);
                settings = new Settings(raw);
            }

        }
            recordEnum.destroy();
            return newPlaces;
        }
        catch (RecordStoreNotOpenException e) {
            // Should not happen.
            throw new RecordStoreException(e.getMessage());
        }
    }

}
