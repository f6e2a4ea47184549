// Stand-in server part: renders an Adventure component as the plain text the console shows, with each
// clickable command shown as " {click: /cmd ...}" after the text it belongs to.
package io.papermc.standin;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public final class Text {
    private Text() {
    }

    public static String render(Component component) {
        StringBuilder out = new StringBuilder();
        render(component, out);
        return out.toString();
    }

    private static void render(Component component, StringBuilder out) {
        if (component instanceof TextComponent text) {
            out.append(text.content());
        } else {
            out.append(PlainTextComponentSerializer.plainText().serialize(component.children(List.of())));
        }
        for (Component child : component.children()) {
            render(child, out);
        }
        ClickEvent click = component.clickEvent();
        if (click != null && (click.action() == ClickEvent.Action.RUN_COMMAND
                || click.action() == ClickEvent.Action.SUGGEST_COMMAND)) {
            String command = click.value();
            out.append(" {click: ").append(command.startsWith("/") ? command : "/" + command).append('}');
        }
    }
}
