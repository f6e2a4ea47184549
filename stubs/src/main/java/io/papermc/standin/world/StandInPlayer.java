// Stand-in for Paper's player implementation: a console-driven client with inventory, open view, chat and sounds.
package io.papermc.standin.world;

import io.papermc.standin.StandInServer;
import io.papermc.standin.Text;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Everything the player is sent prints as {@code [to <name>] <text>} and is kept for {@code :view}. */
final class StandInPlayer extends StandInLiving implements Player {
    private static final int KEPT_LINES = 200;

    private final String name;
    private final Locale locale;
    private boolean op;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final StandInView crafting;
    private StandInView view;
    private ItemStack cursor;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean online = true;
    private final List<String> received = new ArrayList<>();

    StandInPlayer(String name, Locale locale, boolean op, Location at) {
        super(EntityType.PLAYER, at, offlineId(name), 20, false);
        this.name = name;
        this.locale = locale;
        this.op = op;
        this.crafting = new StandInView(this, new StandInInventory(this, 5, InventoryType.CRAFTING, Component.text("Crafting")));
        this.view = crafting;
    }

    /** The id an offline-mode server gives the name, so it is the same on every start. */
    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ identity and permissions

    @Override
    public String getName() { return name; }

    @Override
    public Locale locale() { return locale; }

    void setOp(boolean value) { op = value; }

    /** An override set with {@code :perm} wins; otherwise plugin.yml's default for an op or not. */
    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission.toLowerCase(Locale.ROOT));
        return set != null ? set : StandInServer.get().permissionDefault(permission, op);
    }

    void permission(String permission, Boolean value) {
        if (value == null) permissions.remove(permission.toLowerCase(Locale.ROOT));
        else permissions.put(permission.toLowerCase(Locale.ROOT), value);
    }

    @Override
    public boolean isOnline() { return online; }

    void quit() {
        online = false;
        remove();
    }

    // ------------------------------------------------------------------ what the player receives

    @Override
    public void sendMessage(String message) {
        // Legacy § codes are removed here rather than turned into styled text as Paper does.
        sendMessage(Component.text(message.replaceAll("§[0-9a-fk-orxA-FK-ORX]", "")));
    }

    @Override
    public void sendMessage(Component message) {
        receive("", Text.render(message));
    }

    @Override
    public void sendActionBar(Component message) {
        receive("[actionbar] ", Text.render(message));
    }

    @Override
    public void showTitle(Title title) {
        receive("[title] ", Text.render(title.title()) + " / " + Text.render(title.subtitle()));
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        receive("[sound] ", sound.getKey() + " " + volume + " " + pitch);
    }

    @Override
    public void playSound(net.kyori.adventure.sound.Sound sound) {
        receive("[sound] ", sound.name().asString() + " " + sound.volume() + " " + sound.pitch());
    }

    @Override
    public void playSound(net.kyori.adventure.sound.Sound sound, net.kyori.adventure.sound.Sound.Emitter emitter) {
        // The emitter is ignored; Paper plays the sound at the emitter.
        playSound(sound);
    }

    @Override
    public void playSound(net.kyori.adventure.sound.Sound sound, double x, double y, double z) {
        // The coordinates are ignored; Paper plays the sound at that position.
        playSound(sound);
    }

    private void receive(String kind, String text) {
        String line = kind + text;
        synchronized (received) {
            received.add(line);
            if (received.size() > KEPT_LINES) received.remove(0);
        }
        Game.out("[to " + name + "] " + line);
    }

    /** The last lines the player was sent, oldest first. */
    List<String> received(int last) {
        synchronized (received) {
            return new ArrayList<>(received.subList(Math.max(0, received.size() - last), received.size()));
        }
    }

    // ------------------------------------------------------------------ inventory and views

    @Override
    public PlayerInventory getInventory() { return inventory; }

    @Override
    public ItemStack getItemOnCursor() { return cursor == null ? ItemStack.empty() : cursor; }

    @Override
    public void setItemOnCursor(ItemStack item) { cursor = item == null || item.isEmpty() ? null : item.clone(); }

    /**
     * Does nothing here, where Paper resends the inventory to the client.
     */
    @Override
    public void updateInventory() {
    }

    @Override
    public GameMode getGameMode() { return gameMode; }

    /**
     * No PlayerGameModeChangeEvent fires here, unlike Paper.
     */
    @Override
    public void setGameMode(GameMode mode) { gameMode = mode; }

    @Override
    public InventoryView getOpenInventory() { return view; }

    StandInView view() { return view; }

    /** Closes what is open, then fires InventoryOpenEvent; null when that is cancelled. */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        if (!(inventory instanceof StandInInventory top) || inventory instanceof StandInPlayerInventory) {
            throw new IllegalArgumentException("The stand-in opens chest-like inventories only");
        }
        close(InventoryCloseEvent.Reason.OPEN_NEW);
        StandInView next = new StandInView(this, top);
        InventoryOpenEvent event = Game.call(new InventoryOpenEvent(next));
        if (event.isCancelled()) {
            Game.out("open " + name + ": " + next.getTitle() + ": cancelled");
            return null;
        }
        view = next;
        top.addViewer(this);
        Game.out("open " + name + ": " + next.getTitle() + " (" + top.getSize() + " slots)");
        return next;
    }

    @Override
    public void closeInventory() {
        close(InventoryCloseEvent.Reason.PLUGIN);
    }

    /** Fires InventoryCloseEvent for an open menu; the cursor goes back into the inventory. */
    void close(InventoryCloseEvent.Reason reason) {
        if (view == crafting) return;
        StandInView closing = view;
        Game.call(new InventoryCloseEvent(closing, reason));
        closing.top().removeViewer(this);
        view = crafting;
        if (cursor != null) {
            for (ItemStack left : inventory.addItem(cursor).values()) world().dropItem(getLocation(), left);
            cursor = null;
        }
        Game.out("close " + name + ": " + closing.getTitle());
    }

    @Override
    public EntityEquipment getEquipment() {
        return new EntityEquipment() {
            @Override
            public ItemStack[] getArmorContents() { return inventory.getArmorContents(); }

            @Override
            public ItemStack getItemInMainHand() { return inventory.getItemInMainHand(); }

            @Override
            public ItemStack getItemInOffHand() { return inventory.getItemInOffHand(); }
        };
    }
}
