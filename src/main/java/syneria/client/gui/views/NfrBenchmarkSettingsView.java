/*
 * Builds a settings view that stacks four sections: a title divider, a benchmark panel, a text
 * field for the iteration count, and a grid of action buttons. One panel instance is created and
 * shared by the panel section, the text field and every button, so typing or clicking acts on that
 * panel. Every section height is fixed except the panel's, which comes from its preferred height.
 */
package syneria.client.gui.views;

import com.cleanroommc.modularui.widgets.textfield.TextFieldWidget;

import syneria.client.gui.component.base.NfrLabeledTextField;
import syneria.client.gui.component.base.NfrOptionsGrid;
import syneria.client.gui.component.base.NfrSectionDivider;
import syneria.client.gui.component.base.NfrStringValue;
import syneria.client.gui.component.business.NfrBenchmarkPanel;
import syneria.client.gui.component.business.NfrSettingsControls;
import syneria.client.gui.model.NfrSettingsDraft;

import net.minecraft.client.resources.I18n;

public final class NfrBenchmarkSettingsView extends NfrContentView<NfrBenchmarkSettingsView> {
    /**
     * Creates one fresh panel and passes it to the private constructor, so every section built
     * there refers to that same panel.
     */
    public NfrBenchmarkSettingsView(NfrSettingsDraft draft, NfrSettingsControls controls) {
        this(createPanel(), controls);
    }

    private NfrBenchmarkSettingsView(NfrBenchmarkPanel panel, NfrSettingsControls controls) {
        // Sections are stacked in the order given. Every height callback ignores the width it is
        // given.
        super(
                section(new NfrSectionDivider(I18n.func_135052_a("syneria.gui.benchmark.title"), 1).size(260, 22), width -> 22),
                section(panel, width -> panel.preferredHeight()),
                section(sizeField(panel), width -> 42),
                section(actions(panel, controls), width -> 56)
        );
    }

    private static NfrBenchmarkPanel createPanel() {
        return new NfrBenchmarkPanel();
    }

    private static NfrOptionsGrid actions(NfrBenchmarkPanel panel, NfrSettingsControls controls) {
        // Each of the four 120 by 24 buttons forwards its click to a method on the shared panel:
        // full run, quick run, load last result, open results folder.
        return new NfrOptionsGrid(120, 24, 8, true)
                .add(controls.action("syneria.gui.benchmark.run", 120, 24, panel::start))
                .add(controls.action("syneria.gui.benchmark.quick", 120, 24, panel::startQuick))
                .add(controls.action("syneria.gui.benchmark.load", 120, 24, panel::readLastResult))
                .add(controls.action("syneria.gui.benchmark.open_folder", 120, 24, panel::openResultsFolder));
    }

    private static NfrLabeledTextField sizeField(NfrBenchmarkPanel panel) {
        // The field reads its text from the panel's iterations getter and writes edits back
        // through the setter, and accepts at most 5 characters.
        return new NfrLabeledTextField(
                I18n.func_135052_a("syneria.gui.benchmark.iterations"),
                new TextFieldWidget()
                        .setMaxLength(5)
                        .value(new NfrStringValue(panel::iterationsText, panel::setIterationsText))
        );
    }
}
