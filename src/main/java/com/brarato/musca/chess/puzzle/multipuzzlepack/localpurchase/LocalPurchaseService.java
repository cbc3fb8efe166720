/*
 * Keeps the app's purchase records in one encrypted JSON file in the app's files directory. Every
 * public method reads the whole file through readLocalPurchases and changes the list in memory.
 * When something changed, it writes the whole list back through saveLocalPurchases, which
 * pretty-prints with Gson and encrypts before writing. The public methods are synchronized on the
 * service instance, so one instance never interleaves these read-modify-write cycles.
 */
package com.brarato.musca.chess.puzzle.multipuzzlepack.localpurchase;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.brarato.musca.chess.puzzle.encryption.EncryptionUtilsV2;
import com.brarato.musca.chess.puzzle.extended.fs.FileUtils;
import com.brarato.musca.chess.puzzle.multipuzzlepack.localpurchase.serializationmodel.LocalPurchase;
import com.brarato.musca.chess.puzzle.multipuzzlepack.localpurchase.serializationmodel.LocalPurchases;
import com.brarato.musca.chess.puzzle.utils.StringUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

public class LocalPurchaseService {
    /**
     * Any exception from serializing, encrypting or writing ends the method quietly, so callers
     * get no sign that the file kept its old contents.
     */
    private void saveLocalPurchases(Context context, LocalPurchases localPurchases) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        File file = this.getPurchasesFile(context);
        try {
                StringWriter stringWriter = new StringWriter();
                JsonWriter jsonWriter = new JsonWriter(stringWriter);
                gson.toJson((Object) localPurchases, LocalPurchases.class, jsonWriter);
                // FileUtils.writeToFile receives the encrypted text, not the plain JSON.
                FileUtils.writeToFile(file, EncryptionUtilsV2.encrypt(stringWriter.toString()));
        } catch (Exception e) {
            return;
        }
    }

    private File getPurchasesFile(Context context) {
        return new File(context.getFilesDir(), "purchases.dat");
    }

    /**
     * Replaces the first stored record that equals the given one, as judged by
     * LocalPurchase.equals, or appends it when none does; the whole list is then saved.
     */
    public synchronized void addOrUpdatePurchase(Context context, LocalPurchase purchase) {
        LocalPurchases localPurchases = readLocalPurchases(context);

        int index = -1;
        // Linear scan; index stays -1 when nothing matches, which selects the append branch.
        ArrayList<LocalPurchase> arrayList = localPurchases.getPurchases();
        int n2 = arrayList.size();
        int n3 = 0;
        while (n3 < n2) {
            if (arrayList.get((int) n3).equals(purchase)) {
                index = n3;
                break;
            }
            ++n3;
            continue;
        }

        if (index == -1) {
            localPurchases.addPurchase(purchase);
        } else {
            localPurchases.getPurchases().set(index, purchase);
        }

        this.saveLocalPurchases(context, localPurchases);
    }

    /**
     * A missing file and any failure to read, decrypt or parse both give a fresh empty list, so
     * callers cannot tell them apart.
     */
    public synchronized LocalPurchases readLocalPurchases(Context context) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        File file = this.getPurchasesFile(context);

        if (!file.exists()) {
            LocalPurchases localPurchases = new LocalPurchases();
            localPurchases.setPurchases(new ArrayList<LocalPurchase>());
            return localPurchases;
        } else {
            FileInputStream fileInputStream = null;
            LocalPurchases localPurchases;
            try {
                fileInputStream = new FileInputStream(file);
                String string = FileUtils.copyStreamToString(fileInputStream);
                String decryptedText = EncryptionUtilsV2.decrypt(string);
                StringReader stringReader = new StringReader(decryptedText);
                JsonReader jsonReader = new JsonReader(stringReader);
                Object object = gson.fromJson(jsonReader, LocalPurchases.class);
                localPurchases = (LocalPurchases) object;
            } catch (Exception e) {
                FileUtils.closeQuietly(fileInputStream);

                LocalPurchases localPurchases2 = new LocalPurchases();
                localPurchases2.setPurchases(new ArrayList<LocalPurchase>());
                return localPurchases2;
            } finally {
                FileUtils.closeQuietly(fileInputStream);
            }
            return localPurchases;
        }
    }

    /**
     * Marks the first record whose sku and purchase token both match as acknowledged and saves the
     * list; with no match the file is left untouched.
     */
    public synchronized void updatePurchaseAcknowledgeFlag(Context context, String sku, String purchaseToken) {
        LocalPurchases localPurchases = this.readLocalPurchases(context);

        LocalPurchase localPurchase = null;
        for (LocalPurchase purchase : localPurchases.getPurchases()) {
            if (!StringUtilities.equals(purchase.getSku(), sku) ||
                    !StringUtilities.equals(purchase.getPurchaseToken(), purchaseToken)) {
                continue;
            }

            localPurchase= purchase;
            break;
        }

        if (localPurchase == null) return;
        localPurchase.setAcknowledged(true);
        this.saveLocalPurchases(context, localPurchases);
    }
}
