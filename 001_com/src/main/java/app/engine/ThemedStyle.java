/*
 * Applies a list of rules to a widget through ReflectBinder: a rule whose spriteName is set binds
 * the sprite that the UI theme returns for that name, and any other rule's text value is converted
 * and set on the named property. Rules run in list order, so a later rule for the same key is set
 * after an earlier one.
 */
package app.engine;

import com.ixledex.ui.Sprite;
import com.ixledex.ui.Style;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;

final class ThemedStyle extends Style {

    private final ReflectBinder binder = new ReflectBinder();

    protected final Array<Rule> rules = new Array<>();
	
	ThemedStyle(final String name) {
		super(name);
	}

    @Override
    public final void apply(UI ui, Widget widget) {
        final int ruleCount = rules.size();
        for (int rule_i = 0; rule_i < ruleCount; ++rule_i) {
            final Rule rule = rules.get(rule_i);
            // A sprite name takes precedence, and the rule's text value is ignored when one is
            // present.
            if (rule.spriteName != null) {
                final Sprite sprite = ui.getTheme().getSprite(rule.spriteName);
                binder.setProperty(widget, rule.key, sprite);
            } else {
                binder.setPropertyFromText(widget, rule.key, rule.value, ui);
            }
        }
    }

    /**
     * Holds one property key together with either a text value or a sprite name; the fields are
     * fixed at construction.
     */
    static final class Rule {
        final String key;
        final String value;
        final String spriteName;

        Rule(final String key, final String value, final String spriteName) {
            this.key = key;
            this.value = value;
            this.spriteName = spriteName;
        }
    }
}
