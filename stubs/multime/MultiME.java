// Stand-in for multime.MultiME, the runtime class of the multi-MIDlet host the program was
// packaged for (it hooks class loading and RMS access). Under MicroEmulator there is no host:
// classLoaded does nothing and openRecordStore is plain MIDP RMS with the name unchanged.
package multime;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MultiME {
   private MultiME() {
   }

   // Called first thing in the static initialisers with the class's original short name.
   // Must never throw and must not touch any application class.
   public static void classLoaded(String tag) {
   }

   // The tag is ignored; the store name must stay as it is, because the program deletes
   // stores with RecordStore.deleteRecordStore(name) directly.
   public static RecordStore openRecordStore(String name, boolean createIfNecessary, String tag)
         throws RecordStoreException {
      return RecordStore.openRecordStore(name, createIfNecessary);
   }
}
