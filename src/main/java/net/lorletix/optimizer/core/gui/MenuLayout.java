package net.lorletix.optimizer.core.gui;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.optimizer.core.config.ConfigFile;
import net.lorletix.optimizer.core.text.MessageService;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;

/**
 * Reads one menu's entry in {@code menus/*.yml} and turns it into what the menu needs.
 *
 * <p>Every text goes through {@link MessageService}. Constructed with the viewer, because a
 * {@link #LANG} value is translated into the viewer's language, not just parsed.
 */
public final class MenuLayout {

    /**
     * Marks a value as a translation key rather than text.
     *
     * <p>The grammar is not extensible. It reads until the end of the string, so {@code <green>} after
     * the key would be swallowed into it.
     */
    public static final String LANG = "lang:";

    private final ConfigFile file;
    private final MessageService messages;
    private final String root;
    private final CommandSender viewer;

    /**
     * @param root the menu's path; may be blank for a flat file
     * @param viewer whose language a {@link #LANG} value is rendered in
     */
    public MenuLayout(ConfigFile file, MessageService messages, String root, CommandSender viewer) {
        this.file = file;
        this.messages = messages;
        // root gains a trailing dot, so "main" reads "main.title". A blank root reads paths at the
        // top level of the file.
        this.root = root == null || root.isBlank() ? "" : root + ".";
        this.viewer = viewer;
    }

    public ConfigFile file() {
        return file;
    }

    public String string(String path, String def) {
        // With no file, every reader returns its default, so a menu still draws without its YAML.
        return file == null ? def : file.getString(root + path, def);
    }

    /** A menu string at {@code path}, rendered with its placeholders. */
    public Component component(String path, String def, Object... placeholders) {
        return text(string(path, def), placeholders);
    }

    /**
     * One menu string on its own: literal text is parsed, a {@link #LANG} value is translated.
     */
    public Component text(String raw, Object... placeholders) {
        String key = langKey(raw);
        // Literal text is parsed with the placeholders. A LANG value is rendered in the viewer's
        // language instead.
        return key == null ? messages.parse(raw, placeholders) : messages.render(viewer, key, placeholders);
    }

    public int slot(String path, int def) {
        return file == null ? def : file.getInt(root + path, def);
    }

    public int rows(String path, int def) {
        int value = slot(path, def);
        // Values are clamped to 1..6 rows, so 0 gives 1 row and 9 gives 6 rows.
        return Math.max(1, Math.min(6, value));
    }

    public Material material(String path, Material def) {
        return file == null ? def : file.getMaterial(root + path, def);
    }

    public boolean bool(String path, boolean def) {
        return file == null ? def : file.getBool(root + path, def);
    }

    /** A menu lore list, each line parsed or translated, with placeholders resolved. */
    public List<Component> lore(String path, Object... placeholders) {
        List<Component> result = new ArrayList<>();
        if (file == null) return result;
        for (String line : file.getStringList(root + path)) {
            String key = langKey(line);
            // Placeholders reach translated lines too; a translation may span several lines.
            if (key == null) {
                result.add(messages.parse(line, placeholders));
            } else {
                result.addAll(messages.renderLines(viewer, key, placeholders));
            }
        }
        return result;
    }

    /**
     * Builds the fully decorated item for {@code path}: material, name, glow, optional skull texture
     * and item model, lore.
     */
    public ItemStack icon(String path, Material defMaterial, String defName, Object... placeholders) {
        ItemBuilder builder = ItemBuilder.of(material(path + ".material", defMaterial))
                .name(component(path + ".name", defName, placeholders))
                .glow(bool(path + ".glow", false))
                .hideAll();
        String texture = string(path + ".texture", null);
        // Texture and item model are applied only when set, so a menu entry without them leaves
        // the item as it is.
        if (texture != null) builder.skullTexture(texture);
        // The item model only changes how the item is rendered; the material stays.
        String model = string(path + ".item-model", null);
        if (model != null) builder.itemModel(model);
        List<Component> lore = lore(path + ".lore", placeholders);
        // An empty lore list sets no lore at all.
        if (!lore.isEmpty()) builder.lore(lore);
        return builder.build();
    }

    /**
     * The key on the other side of a {@link #LANG} prefix, or {@code null} for literal text.
     */
    public static String langKey(String raw) {
        // The prefix check ignores case, so "LANG:menu.title" also works. A bare "lang:" has no
        // key and is treated as literal text.
        if (raw == null || !raw.regionMatches(true, 0, LANG, 0, LANG.length())) return null;
        String key = raw.substring(LANG.length()).trim();
        return key.isEmpty() ? null : key;
    }
}
