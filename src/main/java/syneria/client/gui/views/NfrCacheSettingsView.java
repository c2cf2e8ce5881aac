/*
 * Cache settings page built as a column of six sections: a title divider, a cache management
 * panel, a grid of cache actions, a glyph viewer, its range fields and its page buttons. The
 * constructors are chained so that one panel and one viewer are created and shared by the sections
 * and by the button callbacks that act on them. Section heights come from the panel's and viewer's
 * preferred heights and from each grid's heightFor, so the wrapping grids grow taller as the page
 * narrows.
 */
package syneria.client.gui.views;

import com.cleanroommc.modularui.widgets.textfield.TextFieldWidget;

import syneria.client.gui.component.base.NfrLabeledTextField;
import syneria.client.gui.component.base.NfrOptionsGrid;
import syneria.client.gui.component.base.NfrSectionDivider;
import syneria.client.gui.component.base.NfrStringValue;
import syneria.client.gui.component.business.NfrCacheManagementPanel;
import syneria.client.gui.component.business.NfrGlyphViewerPanel;
import syneria.client.gui.component.business.NfrSettingsControls;
import syneria.client.gui.model.NfrSettingsDraft;

import net.minecraft.client.resources.I18n;

public final class NfrCacheSettingsView extends NfrContentView<NfrCacheSettingsView> {
    public NfrCacheSettingsView(NfrSettingsDraft draft, NfrSettingsControls controls) {
        // Java allows no local variables before this or super, so creating the panel and viewer in
        // this outer call is what lets the same instances reach both the sections and the
        // callbacks.
        this(new NfrCacheManagementPanel(), new NfrGlyphViewerPanel(), controls);
    }

    private NfrCacheSettingsView(NfrCacheManagementPanel panel, NfrGlyphViewerPanel viewer,
                                 NfrSettingsControls controls) {
        this(panel, viewer, actions(panel, viewer, controls), rangeFields(viewer), pages(viewer, controls));
    }

    private NfrCacheSettingsView(NfrCacheManagementPanel panel, NfrGlyphViewerPanel viewer, NfrOptionsGrid actions,
                                 NfrOptionsGrid fields, NfrOptionsGrid pages) {
        super(
                section(new NfrSectionDivider(I18n.func_135052_a("syneria.gui.cache.title"), 1).size(260, 22), width -> 22),
                section(panel, width -> panel.preferredHeight()),
                section(actions, actions::heightFor),
                section(viewer, width -> viewer.preferredHeight()),
                section(fields, fields::heightFor),
                section(pages, pages::heightFor)
        );
    }

    /**
     * Four 120 by 24 buttons in a wrapping grid with gap 8. The last button reads the viewer's
     * range when it is clicked rather than when the grid is built, so it uses whatever the fields
     * hold at that moment.
     */
    private static NfrOptionsGrid actions(NfrCacheManagementPanel panel, NfrGlyphViewerPanel viewer,
                                          NfrSettingsControls controls) {
        return new NfrOptionsGrid(120, 24, 8, true)
                .add(controls.action("syneria.gui.cache.clear", 120, 24, panel::clear))
                .add(controls.action("syneria.gui.cache.open_directory", 120, 24, panel::openDirectory))
                .add(controls.action("syneria.gui.cache.prewarm", 120, 24, panel::startBatch))
                .add(controls.action("syneria.gui.cache.prewarm_range", 120, 24,
                        () -> panel.startBatch(viewer.rangeStart(), viewer.rangeEnd())));
    }

    /** The viewer's range as typed: each field accepts at most eight characters. */
    private static NfrOptionsGrid rangeFields(NfrGlyphViewerPanel viewer) {
        // Cells are 42 high to fit the label row above the 20 high field, which starts 14 down;
        // the values bind straight to the viewer's start and end text.
        return new NfrOptionsGrid(120, 42, 8, true)
                .add(new NfrLabeledTextField(I18n.func_135052_a("syneria.gui.cache.range_start"),
                        new TextFieldWidget().setMaxLength(8)
                                .value(new NfrStringValue(viewer::startText, viewer::setStartText))))
                .add(new NfrLabeledTextField(I18n.func_135052_a("syneria.gui.cache.range_end"),
                        new TextFieldWidget().setMaxLength(8)
                                .value(new NfrStringValue(viewer::endText, viewer::setEndText))));
    }

    /**
     * Preset and paging buttons all act on the shared viewer drawn in the section above.
     */
    private static NfrOptionsGrid pages(NfrGlyphViewerPanel viewer, NfrSettingsControls controls) {
        return new NfrOptionsGrid(120, 24, 8, true)
                .add(controls.action("syneria.gui.cache.preset_ascii", 120, 24, viewer::presetAscii))
                .add(controls.action("syneria.gui.cache.preset_latin", 120, 24, viewer::presetLatin))
                .add(controls.action("syneria.gui.cache.preset_cjk_punctuation", 120, 24, viewer::presetCjkPunctuation))
                .add(controls.action("syneria.gui.cache.preset_cjk", 120, 24, viewer::presetCjk))
                .add(controls.action("syneria.gui.cache.previous_page", 120, 24, viewer::previousPage))
                .add(controls.action("syneria.gui.cache.next_page", 120, 24, viewer::nextPage));
    }
}
