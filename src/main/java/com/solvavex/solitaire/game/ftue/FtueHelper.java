/*
 * Keeps a fixed registry of introduction callouts keyed by view id and records in a private
 * SharedPreferences file which of them have been shown, stored as a JSON list of entities. The
 * constructor runs onCreate, which loads the saved list and copies each saved consumed flag onto
 * the registry entry with the same label. consumeClick marks an entry consumed and rewrites the
 * whole list at once. The registry is static, so every FtueHelper instance reads and changes the
 * same entity objects. getMessage resolves an entry's text through the context's string resources.
 */
package com.solvavex.solitaire.game.ftue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.helpers.persistence.SharedPreferencesHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One-time introductions.
 */
public class FtueHelper extends SharedPreferencesHelper {

    private static final String FILE_NAME = "FILE_FTUE";
    private static final String PREF_FTUE_MAP = "PREF_FTUE_MAP";
    /**
     * View ids of the bottom-menu icons; isAttachedToMenu tests callouts against this list.
     */
    static List<Integer> sMenuViewIds = new ArrayList<>();
    /**
     * Keyed by view id, so a second entity with the same id would replace the first; the labels
     * double as the keys of the stored JSON and are what loading matches on.
     */
    private final static Map<Integer, FtueEntity> idMap;

    static {
        sMenuViewIds.add(R.id.iconMainMenuBottomSettings);
        sMenuViewIds.add(R.id.iconMainMenuBottomStore);
        sMenuViewIds.add(R.id.iconMainMenuBottomHelp);
        sMenuViewIds.add(R.id.iconMainMenuBottomQuit);

        idMap = new HashMap<>();
        FtueEntity entity = new FtueEntity(R.id.btnOpenMenu, R.string.ftue_message_button_open_menu, "btnOpenMenu", FtueEntity.PositionType.ABOVE);
        idMap.put(entity.getViewId(), entity);
        entity = new FtueEntity(R.id.btnEndGame, R.string.ftue_message_button_new_game, "btnNewGame", FtueEntity.PositionType.BELOW);
        idMap.put(entity.getViewId(), entity);
        entity = new FtueEntity(R.id.deckFaceDownReservedId, R.string.ftue_message_deck, "deckFaceDown", FtueEntity.PositionType.BELOW);
        idMap.put(entity.getViewId(), entity);
        entity = new FtueEntity(R.id.btnHint, R.string.ftue_message_button_hint, "btnHint", FtueEntity.PositionType.BELOW);
        idMap.put(entity.getViewId(), entity);
        entity = new FtueEntity(R.id.btnUndo, R.string.ftue_message_button_undo, "btnUndo", FtueEntity.PositionType.BELOW);
        idMap.put(entity.getViewId(), entity);
        entity = new FtueEntity(R.id.btnAddMagic, R.string.ftue_message_button_plus, "btnAddMagic", FtueEntity.PositionType.BELOW);
        idMap.put(entity.getViewId(), entity);
        entity = new FtueEntity(R.id.btnMagic, R.string.ftue_message_button_magic, "btnMagic", FtueEntity.PositionType.BELOW);
        idMap.put(entity.getViewId(), entity);
        entity = new FtueEntity(R.id.anyCardViewReservedId, R.string.ftue_message_any_card_touch, "anyCard", FtueEntity.PositionType.BELOW);
        idMap.put(entity.getViewId(), entity);
        // No direction given, so these callouts use the ABOVE default.
        entity = new FtueEntity(R.id.btnFacebook, R.string.ftue_message_button_free_magic, "btnFb");
        idMap.put(entity.getViewId(), entity);
        entity = new FtueEntity(R.id.btnFacebookFreeMagic, R.string.ftue_message_button_free_magic, "btnFbFreeMagic");
        idMap.put(entity.getViewId(), entity);
        entity = new FtueEntity(R.id.btnMegaSale, R.string.ftue_message_button_megasale, "btnMegaSale");
        idMap.put(entity.getViewId(), entity);
        entity = new FtueEntity(R.id.iconMainMenuBottomSettings, R.string.ftue_message_button_settings, "btnSettings", FtueEntity.PositionType.ABOVE);
        idMap.put(entity.getViewId(), entity);
        entity = new FtueEntity(R.id.iconMainMenuBottomStore, R.string.ftue_message_button_plus, "btnStore", FtueEntity.PositionType.ABOVE);
        idMap.put(entity.getViewId(), entity);
        entity = new FtueEntity(R.id.btnMagnet, R.string.ftue_message_button_magnet, "btnMagnet", FtueEntity.PositionType.BELOW);
        idMap.put(entity.getViewId(), entity);
        entity = new FtueEntity(R.id.iconMainMenuBottomHelp, R.string.ftue_message_button_help, "btnHelp", FtueEntity.PositionType.ABOVE);
        idMap.put(entity.getViewId(), entity);
        entity = new FtueEntity(R.id.iconMainMenuBottomQuit, R.string.ftue_message_button_exit, "btnExit", FtueEntity.PositionType.ABOVE);
        idMap.put(entity.getViewId(), entity);

        // scorechange fixed length callouts
        entity = new FtueEntity(R.id.ftueSingleScore, R.string.ftue_message_single_score, "singleScore", FtueEntity.PositionType.BELOW);
        // Score callouts get a 2000 ms duration; every other entry keeps the default of 0.
        entity.setDuration(2000);
        idMap.put(entity.getViewId(), entity);
        entity = new FtueEntity(R.id.ftueDoubleScore, R.string.ftue_message_double_score, "doubleScore", FtueEntity.PositionType.BELOW);
        entity.setDuration(2000);
        idMap.put(entity.getViewId(), entity);
        entity = new FtueEntity(R.id.btnSound, R.string.ftue_volume, "soundButton", FtueEntity.PositionType.ABOVE);

        idMap.put(entity.getViewId(), entity);
    }

    public FtueHelper(Context context) {
        super(context);
        onCreate();
    }

    @Override
    public void onCreate() {
        loadValues();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean isGlobal() {
        return false;
    }

    @Override
    public String getFile() {
        return FILE_NAME;
    }

    private int getStringId(Integer viewId) {
        // Throws a NullPointerException for a view id that has no registered entity.
        return idMap.get(viewId).getStringResId();
    }

    public String getMessage(FtueEntity entity) {
        return getMessage(Integer.valueOf(entity.getViewId()));
    }

    public String getMessage(Integer viewId) {
        int stringId = getStringId(viewId);
        return getContext().getResources().getString(stringId);
    }

    public boolean isAttachedToMenu(FtueEntity entity) {
        // False for a null entity as well as for any view outside the menu.
        return entity != null && sMenuViewIds.contains(entity.getViewId());
    }

    /**
     * Consumes the Ftue event if found *and not already consumed* and returns true
     */
    public boolean consumeClick(Integer viewId) {
        FtueEntity entity = idMap.get(viewId);
        // Returns false both for unknown ids and for callouts already shown, so each registered
        // callout is consumed once per stored state.
        if (entity == null || entity.isConsumed()) {
            return false;
        }
        entity.setConsumed(true);
        // Saves right away so the consumed flag outlives the process.
        saveValues();
        return true;
    }

    private List<FtueEntity> getSavedList() {
        // The "[]" default makes a first run load an empty list, leaving every entry unconsumed.
        String jsonString = getSharedPrefs().getString(PREF_FTUE_MAP, "[]");

        Gson gson = new GsonBuilder().create();
        Type type = new TypeToken<ArrayList<FtueEntity>>() {}.getType();
        return gson.fromJson(jsonString, type);
    }

    private void populateValues(List<FtueEntity> list) {
        for (FtueEntity entry : list) {
            // Matching goes by label because the view id is transient and absent from the stored
            // JSON; saved entries whose label is no longer registered are ignored.
            FtueEntity entity = getEntityByLabel(entry.getLabel());
            if (entity != null) {
                entity.setConsumed(entry.isConsumed());
            }
        }
    }

    private FtueEntity getEntityByLabel(String label) {
        for (FtueEntity i : idMap.values()) {
            // Every registered label is non-null, so a saved entry without a label simply finds no
            // match.
            if (i.getLabel().equals(label)) {
                return i;
            }
        }
        return null;
    }

    private String getListJson() {
        // Writes every registered entity, shown or not, so the stored list always reflects the
        // full registry.
        ArrayList<FtueEntity> list = new ArrayList<FtueEntity>(idMap.values());
        Gson gson = new GsonBuilder().create();
        return gson.toJson(list);
    }

    private void saveValues() {
        SharedPreferences prefs = getSharedPrefs();
        String jsonString = getListJson();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_FTUE_MAP, jsonString);
        // commit writes synchronously before returning, unlike apply.
        editor.commit();
    }

    /**
     * Restores the consumed state of the known entities from the saved list.
     */
    private void loadValues() {
        //get the list
        List<FtueEntity> list = getSavedList();
        //mark the matching entities as consumed
        populateValues(list);
    }

    public FtueEntity getEntity(int viewId) {
        // Returns the shared static instance, so changes to its touch counter, landscape flag or
        // start time are seen by every caller.
        return idMap.get(viewId);
    }
}
