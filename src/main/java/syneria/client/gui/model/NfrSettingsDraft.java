package syneria.client.gui.model;

/**
 * The settings being edited on the settings screen, shared by its views. The benchmark and cache
 * views act at once and hold no edits in it.
 */
public final class NfrSettingsDraft {
}
