package com.motorola.blur.provider.suggestions;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import standin.SqliteProvider;

import java.util.ArrayList;

/**
 * Stand-in for the Suggestions app's provider (authority com.motorola.blur.suggestions): the
 * three rule scoreboards, and the cached suggested contacts and groups computed from them, each
 * scored by its number of rules.
 */
public class SuggestionsProvider extends SqliteProvider {

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE contacts_scoreboard (contact_id INTEGER, rule_mimetype TEXT)",
            "CREATE TABLE data_scoreboard (data_id INTEGER, contact_id INTEGER, rule_mimetype TEXT)",
            "CREATE TABLE group_scoreboard (group_id INTEGER, rule_mimetype TEXT)",
            "CREATE TABLE cached_contacts (contact_id INTEGER PRIMARY KEY, score INTEGER)",
            "CREATE TABLE cached_groups (group_id INTEGER PRIMARY KEY, score INTEGER)"
        };
    }

    /** The cached contacts holding a phone or text rule, highest score first. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (uri.equals(Suggestions.Contacts.PhoneText.CONTENT_URI)) {
            return mDb.rawQuery("SELECT contact_id, score FROM cached_contacts WHERE contact_id IN"
                    + " (SELECT contact_id FROM contacts_scoreboard WHERE rule_mimetype LIKE ?"
                    + " OR rule_mimetype LIKE ?) ORDER BY score DESC, contact_id",
                    new String[] { "%/blur_rule_phone%", "%/blur_rule_text%" });
        }
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    /** Rebuilds the cached contacts or groups from their scoreboard; returns how many it cached. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final boolean groups = uri.equals(Suggestions.Groups.CONTENT_UPDATE_URI);
        final String key = groups ? "group_id" : "contact_id";
        final String cache = groups ? "cached_groups" : "cached_contacts";
        final String scoreboard = groups ? "group_scoreboard" : "contacts_scoreboard";
        mDb.delete(cache, null, null);
        mDb.execSQL("INSERT INTO " + cache + " SELECT " + key + ", COUNT(DISTINCT rule_mimetype)"
                + " FROM " + scoreboard + " GROUP BY " + key);
        return (int) DatabaseUtils.queryNumEntries(mDb, cache);
    }

    /** Applies a batch in one transaction, so a failed batch leaves nothing behind. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        mDb.beginTransaction();
        try {
            final ContentProviderResult[] results = super.applyBatch(operations);
            mDb.setTransactionSuccessful();
            return results;
        } finally {
            mDb.endTransaction();
        }
    }
}
