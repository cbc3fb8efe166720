/*
 * Writes the exported purchases to the exported-purchases file. The data is serialized to
 * pretty-printed JSON with Gson and encrypted through EncryptionUtilsV2 before it is written.
 */
package com.brarato.musca.chess.puzzle.multipuzzlepack.exportedpurchase;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;
import com.brarato.musca.chess.puzzle.app.ChessPuzzleApplication;
import com.brarato.musca.chess.puzzle.encryption.EncryptionUtilsV2;
import com.brarato.musca.chess.puzzle.extended.fs.FileUtils;
import com.brarato.musca.chess.puzzle.multipuzzlepack.exportedpurchase.serializationmodel.ExportedPurchases;

import java.io.File;
import java.io.StringWriter;

public class ExportedPurchaseService {

    /**
     * The method is synchronized, so concurrent exports through the same instance run one after
     * another. Any failure in locating the file, serializing, encrypting or writing is rethrown as
     * the unchecked ExportPersistenceException. That exception carries only the original message,
     * not the cause.
     */
    public synchronized void exportPurchases(Context context, ExportedPurchases exportedPurchases) {
        try {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            File file = ChessPuzzleApplication.getExternalStorageService().getExportedPurchasesFile(context);
            StringWriter stringWriter = new StringWriter();
            gson.toJson(exportedPurchases, ExportedPurchases.class, new JsonWriter(stringWriter));
            String serializedData = stringWriter.toString();
            FileUtils.writeToFile(file, EncryptionUtilsV2.encrypt(serializedData));
        } catch (Exception exception) {
            throw new ExportPersistenceException(exception.getMessage());
        }
    }
}
