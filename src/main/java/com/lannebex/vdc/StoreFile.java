/*
 * Keeps string fields in a java.util.Properties file named vdc.store under the given directory and
 * reports every outcome as a StoreFileErrorCode instead of throwing. Each read or write loads the
 * whole file, and a write stores every field back, so other keys survive. readField and writeField
 * are synchronized on the instance. createStore writes an empty file only when none exists yet.
 */
package com.lannebex.vdc;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A small key/value file in the app's files directory: the privacy "key", the "iuid" and the
 * "consentLevel".
 */
final class StoreFile {
    private static final String TAG = "StoreFile";
    private static final String FILE_NAME = "vdc.store";

    /**
     * FileNotFound and FieldNotFound come only from readField. IOError means a load or store
     * failed, and the exception has already been logged.
     */
    enum StoreFileErrorCode {
        Success, FileNotFound, FieldNotFound, IOError
    }

    private final File file;

    StoreFile(String dir) {
        this.file = new File(dir, FILE_NAME);
    }

    /**
     * An existing file is left untouched, so fields already stored are kept. Otherwise an empty
     * file is written, which can still fail with IOError.
     */
    StoreFileErrorCode createStore() {
        if (file.exists()) {
            return StoreFileErrorCode.Success;
        }
        return save(new Properties());
    }

    StoreFileErrorCode readPrivacyKey(StringBuilder key) {
        return readField("key", key);
    }

    /**
     * The value is appended to the caller's builder rather than returned, so a builder that is not
     * empty keeps its old text in front. On any failure the builder is left unchanged.
     */
    synchronized StoreFileErrorCode readField(String name, StringBuilder value) {
        if (!file.exists()) {
            return StoreFileErrorCode.FileNotFound;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            Log.e(TAG, "Error reading store file", e);
            return StoreFileErrorCode.IOError;
        }
        String v = properties.getProperty(name);
        if (v == null) {
            return StoreFileErrorCode.FieldNotFound;
        }
        value.append(v);
        return StoreFileErrorCode.Success;
    }

    /**
     * The existing fields are loaded first, so only this name is replaced. A missing file is
     * created holding just this field. If the file cannot be read, the method returns before
     * saving, so the file is not overwritten with one field. Properties.setProperty throws
     * NullPointerException for a null name or value.
     */
    synchronized StoreFileErrorCode writeField(String name, String value) {
        Properties properties = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                Log.e(TAG, "Error reading store file", e);
                return StoreFileErrorCode.IOError;
            }
        }
        properties.setProperty(name, value);
        return save(properties);
    }

    /**
     * Replaces the whole file with the given properties. Properties.store writes a date comment
     * line even when the comment is null.
     */
    private StoreFileErrorCode save(Properties properties) {
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
            return StoreFileErrorCode.Success;
        } catch (IOException e) {
            Log.e(TAG, "Error writing store file", e);
            return StoreFileErrorCode.IOError;
        }
    }
}
