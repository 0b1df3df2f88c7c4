/*
 * Lists the saved favorites in a two-line list and returns the tapped one to the caller as a
 * result. onCreate opens the database and binds the cursor of all favorites to the list. A tap
 * returns the row's "type" and "value" extras with RESULT_OK. A long press offers deletion, then
 * requeries the same cursor. On pause the database is closed and the cursor deactivated, and on
 * resume both are reopened and requeried.
 */
package com.alvinor.parisiti.demo;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

public class FavoritesListActivity extends ListActivity {

    /******************************
     * menu
     ***************************** */
    private static final int DELETE_ID = 0;

    /******************************
     * Cursor, adaptater, ...
     ***************************** */
    private SimpleCursorAdapter allFavoritesAdapter;
    /**
     * The adapter reads its rows from this same cursor, so requerying it refreshes the list.
     */
    private Cursor allFavoritesCursor;

    /******************************
     * DB
     ***************************** */
    private DbAdapter dbAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favoriteslistlayout);

        /*
         * Get the list of favorites
         */
        dbAdapter = new DbAdapter(this);

        dbAdapter.open();
        allFavoritesCursor = dbAdapter.fetchAllFavorites();

        // Columns "title" and "value" fill text1 and text2 of each row. As with any CursorAdapter,
        // the cursor must also carry an _id column, which becomes the id passed to clicks and
        // context menus.
        allFavoritesAdapter = new SimpleCursorAdapter(this,
                android.R.layout.two_line_list_item, allFavoritesCursor,
                new String[] { "title", "value" },
                new int[] { android.R.id.text1, android.R.id.text2 });
        setListAdapter(allFavoritesAdapter);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {

                Log.i("Favorites", "OnItemClick position: " + position);

                // getItem moves the shared cursor to the tapped position and returns it, so the
                // reads below come from that row.
                Cursor oneFavCursor = (Cursor) allFavoritesAdapter.getItem(position);

                String value = oneFavCursor.getString(oneFavCursor.getColumnIndexOrThrow("value"));
                // type comes unboxed from getInt, so the check below in effect tests value and the
                // sign of type; a row with a null value or a negative type is ignored by a tap.
                Integer type = oneFavCursor.getInt(oneFavCursor.getColumnIndexOrThrow("type"));
                // Return the selected favorite to the caller
                if (value != null && type != null && type >= 0) {
                    Intent intent = new Intent();
                    intent.putExtra("type", type);
                    intent.putExtra("value", value);

                    setResult(RESULT_OK, intent);
                    finish();
                }
            }

        });

        registerForContextMenu(getListView());
    }

    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        menu.clear();
        menu.add(0, DELETE_ID, 0, R.string.deleteMenu);

    }

    public boolean onContextItemSelected(MenuItem item) {
        boolean bRes = false;
        switch (item.getItemId()) {
        case DELETE_ID:
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();
            // info.id is the _id of the long-pressed row; requerying afterwards drops the deleted
            // row from the list.
            dbAdapter.deleteFavorite(info.id);
            allFavoritesAdapter.getCursor().requery();
            bRes = true;
            break;
        default:
            bRes = super.onContextItemSelected(item);
            break;
        }
        return bRes;
    }

    @Override
    protected void onResume() {
        super.onResume();

        dbAdapter.open();
        allFavoritesCursor.requery();

    }

    @Override
    protected void onPause() {
        dbAdapter.close();
        // Deactivated rather than closed, so onResume can requery it.
        allFavoritesCursor.deactivate();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The adapter's cursor serves the list until the screen goes: it is closed only here.
        allFavoritesCursor.close();
        super.onDestroy();
    }

}
