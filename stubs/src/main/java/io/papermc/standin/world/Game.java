// Stand-in server part: the worlds, the players and the game's ':' console lines (what a world or a client does).
package io.papermc.standin.world;

import com.destroystokyo.paper.profile.PlayerProfile;

import io.papermc.standin.StandInServer;
import io.papermc.standin.Text;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.entity.ItemMergeEvent;
import org.bukkit.event.entity.SpawnerSpawnEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Holds the three worlds and the online players, and runs the {@code :} lines. Each line prints what
 * happened, one thing per line. Entities are named by their id, written {@code 12} or {@code #12}.
 */
public final class Game {
    private static final AtomicInteger IDS = new AtomicInteger();
    private static final int VIEW_CHAT_LINES = 20;

    /** verb, usage, what it does: for help() and the usage lines. */
    private static final String[][] VERBS = {
        {"join", "join <name> [locale] [op]", "a player joins (locale such as it_IT, default en_US; op makes them op)"},
        {"quit", "quit <player>", "a player leaves (PlayerQuitEvent)"},
        {"as", "as <player> <command line>", "runs a command as the player"},
        {"complete-as", "complete-as <player> <partial command line>", "tab-completes as the player"},
        {"perm", "perm <player> <permission> true|false|unset", "overrides a permission of the player"},
        {"op", "op <player> true|false", "makes the player op or not"},
        {"gamemode", "gamemode <player> <survival|creative|adventure|spectator>", "sets the player's game mode"},
        {"move", "move <player> <world> <x> <y> <z>", "teleports the player"},
        {"give", "give <player> <material> [amount]", "puts items into the player's inventory"},
        {"hold", "hold <player> <hotbar slot 0-8>", "selects the player's hand slot"},
        {"spawn", "spawn <type> <world> <x> <y> <z> [reason] [baby]", "spawns a mob (CreatureSpawnEvent; reason default NATURAL)"},
        {"drop", "drop <material> <amount> <world> <x> <y> <z>", "drops an item on the ground (ItemSpawnEvent)"},
        {"hand-drop", "hand-drop <player> [all]", "the player throws one (or all) of the item in hand (PlayerDropItemEvent)"},
        {"place", "place <material> <world> <x> <y> <z> [spawned type]", "sets a block: hopper, chest, spawner (of the type) or any block"},
        {"put", "put <world> <x> <y> <z> <material> [amount]", "puts items into the container at the position"},
        {"spawner-spawn", "spawner-spawn <world> <x> <y> <z>", "the spawner spawns once (SpawnerSpawnEvent, then CreatureSpawnEvent SPAWNER)"},
        {"damage", "damage <entity id> <amount> [player]", "damages an entity (EntityDamageEvent, ByEntity with a player)"},
        {"kill", "kill <entity id> [player]", "sets an entity's health to 0 (EntityDeathEvent; drops land as items)"},
        {"name", "name <entity id> <text|->", "sets (or with - clears) an entity's visible custom name"},
        {"tag", "tag <entity id> <tag>", "adds a scoreboard tag to an entity"},
        {"break", "break <player> <x> <y> <z> [material]", "the player breaks a block in their world (BlockDropItemEvent); material sets the block first"},
        {"pickup", "pickup <player> <item id>", "the player picks up an item entity (EntityPickupItemEvent)"},
        {"hopper-pickup", "hopper-pickup <world> <x> <y> <z> <item id>", "the hopper takes in an item entity (InventoryPickupItemEvent)"},
        {"merge", "merge <item id> <target item id>", "an item merges into another (ItemMergeEvent)"},
        {"transform", "transform <entity id> <new type> [reason]", "an entity turns into another type (EntityTransformEvent)"},
        {"explode", "explode <world> <x> <y> <z> [block]", "TNT (or with block, a block) explodes there (EntityExplodeEvent / BlockExplodeEvent)"},
        {"prime", "prime <world> <x> <y> <z>", "TNT is primed there (ExplosionPrimeEvent, then the explosion)"},
        {"redstone", "redstone <world> <x> <y> <z> <old current> <new current>", "redstone current changes (BlockRedstoneEvent)"},
        {"hopper-move", "hopper-move <world> <x> <y> <z>", "the hopper passes one item to the container below it (InventoryMoveItemEvent)"},
        {"click", "click <player> <raw slot> [LEFT|SHIFT_LEFT|RIGHT]", "the player clicks a slot of the open view (InventoryClickEvent); raw slots count the menu first, then storage 9-35, then the hotbar 0-8"},
        {"drag", "drag <player> <raw slot>[,<raw slot>...]", "the player drags the cursor over slots (InventoryDragEvent)"},
        {"close", "close <player>", "the player closes the open menu (InventoryCloseEvent)"},
        {"view", "view <player>", "what the player sees: the open menu's slots, then the recent chat lines"},
        {"inv", "inv <player>", "the player's inventory and cursor"},
        {"entities", "entities [world]", "lists entities: id, type, position, name, item and amount"},
        {"tiles", "tiles [world]", "lists hoppers, chests and spawners (type, delay, min delay, items)"},
    };

    private static Game current;

    private final List<StandInWorld> worlds = new ArrayList<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();

    public Game() {
        worlds.add(new StandInWorld("world", World.Environment.NORMAL, 4));
        worlds.add(new StandInWorld("world_nether", World.Environment.NETHER, 4));
        worlds.add(new StandInWorld("world_the_end", World.Environment.THE_END, 4));
        current = this;
    }

    static int nextEntityId() {
        return IDS.incrementAndGet();
    }

    static <T extends Event> T call(T event) {
        StandInServer.get().getPluginManager().callEvent(event);
        return event;
    }

    static void out(String line) {
        StandInServer.get().out(line);
    }

    // ------------------------------------------------------------------ the seam

    public List<World> worlds() {
        return new ArrayList<>(worlds);
    }

    public World world(String name) {
        for (StandInWorld world : worlds) if (world.getName().equals(name)) return world;
        return null;
    }

    public synchronized Collection<? extends Player> onlinePlayers() {
        return List.copyOf(players.values());
    }

    public synchronized Player player(String name) {
        return name == null ? null : players.get(name.toLowerCase(Locale.ROOT));
    }

    public synchronized Player player(UUID id) {
        for (StandInPlayer player : players.values()) if (player.getUniqueId().equals(id)) return player;
        return null;
    }

    public void tick() {
        for (StandInWorld world : worlds) world.tick();
    }

    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9 between 9 and 54, not " + size);
        }
        return new StandInInventory(holder, size, InventoryType.CHEST, title);
    }

    public PlayerProfile createProfile(UUID id, String name) {
        return new StandInProfile(id, name);
    }

    public String help() {
        StringBuilder out = new StringBuilder();
        for (String[] verb : VERBS) {
            if (!out.isEmpty()) out.append('\n');
            out.append(String.format(Locale.ROOT, "%-38s %s", ":" + verb[1], verb[2]));
        }
        return out.toString();
    }

    // ------------------------------------------------------------------ the console lines

    /** Thrown for a line that cannot be carried out; its message is printed. */
    private static final class Refused extends RuntimeException {
        Refused(String message) {
            super(message, null, false, false);
        }
    }

    public boolean handle(String line) {
        String[] a = line.trim().split("\\s+");
        String verb = a[0].toLowerCase(Locale.ROOT);
        String usage = null;
        for (String[] known : VERBS) if (known[0].equals(verb)) usage = known[1];
        if (usage == null) return false;
        try {
            run(verb, a, line.stripLeading());
        } catch (Refused refused) {
            out(verb + ": " + refused.getMessage());
        } catch (IndexOutOfBoundsException | IllegalArgumentException bad) {
            out(verb + ": " + (bad instanceof IndexOutOfBoundsException || bad.getMessage() == null ? "" : bad.getMessage() + "; ")
                    + "usage: :" + usage);
        }
        return true;
    }

    private void run(String verb, String[] a, String line) {
        switch (verb) {
            case "join" -> join(a);
            case "quit" -> quit(player(a, 1));
            case "as" -> StandInServer.get().dispatch(player(a, 1), rest(line, 2).trim().replaceFirst("^/", ""));
            case "complete-as" -> {
                // The trailing space is kept: "sopt " asks for the first argument.
                List<String> suggestions = StandInServer.get().complete(player(a, 1), rest(line, 2).replaceFirst("^/", ""));
                out("Suggestions: " + (suggestions.isEmpty() ? "(none)" : String.join(", ", suggestions)));
            }
            case "perm" -> {
                String value = a[3].toLowerCase(Locale.ROOT);
                player(a, 1).permission(a[2], value.equals("unset") ? null : bool(value));
                out("perm " + a[1] + " " + a[2] + " " + value);
            }
            case "op" -> {
                player(a, 1).setOp(bool(a[2]));
                out("op " + a[1] + " " + bool(a[2]));
            }
            case "gamemode" -> {
                StandInPlayer player = player(a, 1);
                player.setGameMode(GameMode.valueOf(a[2].toUpperCase(Locale.ROOT)));
                out("gamemode " + player.getName() + " " + player.getGameMode());
            }
            case "move" -> {
                StandInPlayer player = player(a, 1);
                player.teleport(location(a, 2));
                out("move " + player.getName() + " to " + where(player.getLocation()));
            }
            case "give" -> give(player(a, 1), material(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 1);
            case "hold" -> {
                StandInPlayer player = player(a, 1);
                player.getInventory().setHeldItemSlot(Integer.parseInt(a[2]));
                out("hold " + player.getName() + " slot " + a[2] + ": " + stack(player.getInventory().getItemInMainHand()));
            }
            case "spawn" -> spawn(a);
            case "drop" -> location(a, 3).getWorld().dropItemNaturally(location(a, 3),
                    new ItemStack(material(a[1]), positive(a[2])));
            case "hand-drop" -> handDrop(player(a, 1), a.length > 2 && a[2].equalsIgnoreCase("all"));
            case "place" -> place(a);
            case "put" -> put(a);
            case "spawner-spawn" -> spawnerSpawn(location(a, 1));
            case "damage" -> {
                StandInLiving living = living(a[1]);
                living.hurt(Double.parseDouble(a[2]), a.length > 3 ? player(a, 3) : null, null);
            }
            case "kill" -> {
                StandInLiving living = living(a[1]);
                if (a.length > 2) living.killer(player(a, 2));
                living.setHealth(0);
            }
            case "name" -> {
                StandInEntity entity = entity(a[1]);
                String text = rest(line, 2).trim();
                entity.customName(text.equals("-") ? null : Component.text(text));
                entity.setCustomNameVisible(!text.equals("-"));
                out("name " + label(entity) + ": " + (text.equals("-") ? "cleared" : text));
            }
            case "tag" -> {
                StandInEntity entity = entity(a[1]);
                entity.addScoreboardTag(a[2]);
                out("tag " + label(entity) + ": " + String.join(", ", entity.getScoreboardTags()));
            }
            case "break" -> breakBlock(player(a, 1), a);
            case "pickup" -> pickup(player(a, 1), item(a[2]));
            case "hopper-pickup" -> hopperPickup(location(a, 1), item(a[5]));
            case "merge" -> merge(item(a[1]), item(a[2]));
            case "transform" -> transform(entity(a[1]), entityType(a[2]),
                    a.length > 3 ? EntityTransformEvent.TransformReason.valueOf(a[3].toUpperCase(Locale.ROOT))
                            : EntityTransformEvent.TransformReason.UNKNOWN);
            case "explode" -> explode(location(a, 1), a.length > 5 && a[5].equalsIgnoreCase("block"));
            case "prime" -> prime(location(a, 1));
            case "redstone" -> {
                Location at = location(a, 1);
                BlockRedstoneEvent event = call(new BlockRedstoneEvent(at.getBlock(), Integer.parseInt(a[5]),
                        Integer.parseInt(a[6])));
                out("redstone " + where(at) + ": current " + event.getNewCurrent());
            }
            case "hopper-move" -> hopperMove(location(a, 1));
            case "click" -> click(player(a, 1), Integer.parseInt(a[2]),
                    a.length > 3 ? ClickType.valueOf(a[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT);
            case "drag" -> drag(player(a, 1), a[2]);
            case "close" -> player(a, 1).close(InventoryCloseEvent.Reason.PLAYER);
            case "view" -> view(player(a, 1));
            case "inv" -> inventory(player(a, 1));
            case "entities" -> entities(a.length > 1 ? world(a[1], true) : null);
            case "tiles" -> tiles(a.length > 1 ? world(a[1], true) : null);
            default -> throw new IllegalStateException(verb);
        }
    }

    // ------------------------------------------------------------------ players

    private void join(String[] a) {
        String name = a[1];
        if (player(name) != null) throw new Refused(name + " is already online");
        Locale locale = a.length > 2 && !a[2].equalsIgnoreCase("op") ? Locale.forLanguageTag(a[2].replace('_', '-'))
                : Locale.US;
        boolean op = a[a.length - 1].equalsIgnoreCase("op") && a.length > 2;
        StandInWorld world = worlds.get(0);
        StandInPlayer player = new StandInPlayer(name, locale, op,
                new Location(world, 0.5, world.getHighestBlockYAt(0, 0) + 1, 0.5));
        synchronized (this) {
            players.put(name.toLowerCase(Locale.ROOT), player);
        }
        world.addEntity(player);
        out("join " + name + " (" + locale + (op ? ", op" : "") + ") as " + label(player));
        call(new PlayerJoinEvent(player));
    }

    private void quit(StandInPlayer player) {
        call(new PlayerQuitEvent(player));
        player.close(InventoryCloseEvent.Reason.DISCONNECT);
        player.quit();
        synchronized (this) {
            players.remove(player.getName().toLowerCase(Locale.ROOT));
        }
        out("quit " + player.getName());
    }

    private void give(StandInPlayer player, Material material, int amount) {
        Map<Integer, ItemStack> left = player.getInventory().addItem(new ItemStack(material, amount));
        int rest = left.isEmpty() ? 0 : left.get(0).getAmount();
        out("give " + player.getName() + " " + material + " x" + amount + (rest > 0 ? ": " + rest + " did not fit" : ""));
    }

    /** Throws from the hand; a cancelled drop goes back into the hand. */
    private void handDrop(StandInPlayer player, boolean all) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand.isEmpty()) throw new Refused(player.getName() + " holds nothing");
        ItemStack thrown = hand.clone();
        thrown.setAmount(all ? hand.getAmount() : 1);
        ItemStack kept = hand.clone();
        kept.setAmount(hand.getAmount() - thrown.getAmount());
        player.getInventory().setItemInMainHand(kept);
        Location at = player.getLocation().add(0, 1.3, 0);
        StandInItem item = new StandInItem(at, thrown, 40);
        item.setThrower(player.getUniqueId());
        PlayerDropItemEvent event = call(new PlayerDropItemEvent(player, item));
        if (event.isCancelled()) {
            player.getInventory().setItemInMainHand(hand);
            out("hand-drop " + player.getName() + " " + stack(thrown) + ": cancelled");
            return;
        }
        out("hand-drop " + player.getName() + " " + stack(thrown));
        player.world().spawn(item, SpawnReason.CUSTOM);
    }

    // ------------------------------------------------------------------ mobs and spawners

    private void spawn(String[] a) {
        EntityType type = entityType(a[1]);
        Location at = location(a, 2);
        SpawnReason reason = SpawnReason.NATURAL;
        boolean baby = false;
        for (int i = 6; i < a.length; i++) {
            if (a[i].equalsIgnoreCase("baby")) baby = true;
            else reason = SpawnReason.valueOf(a[i].toUpperCase(Locale.ROOT));
        }
        boolean asBaby = baby;
        at.getWorld().spawnEntity(at, type, reason, entity -> {
            if (asBaby) {
                if (!(entity instanceof org.bukkit.entity.Ageable ageable)) throw new Refused(type + " has no babies");
                ageable.setBaby();
            }
        });
    }

    private void place(String[] a) {
        Material material = material(a[1]);
        Location at = location(a, 2);
        at.getBlock().setType(material);
        String extra = "";
        if (at.getBlock().getState() instanceof StandInSpawner spawner) {
            if (a.length > 6) spawner.setSpawnedType(entityType(a[6]));
            extra = " spawning " + spawner.getSpawnedType();
        }
        out("place " + material + " at " + where(at) + extra);
    }

    private void put(String[] a) {
        Location at = location(a, 1);
        Container container = container(at);
        Material material = material(a[5]);
        int amount = a.length > 6 ? positive(a[6]) : 1;
        Map<Integer, ItemStack> left = container.getInventory().addItem(new ItemStack(material, amount));
        int rest = left.isEmpty() ? 0 : left.get(0).getAmount();
        out("put " + material + " x" + amount + " into " + container.getType() + " at " + where(at)
                + (rest > 0 ? ": " + rest + " did not fit" : ""));
    }

    /** Fires SpawnerSpawnEvent; unless cancelled the mob spawns (reason SPAWNER) and the delay resets. */
    private void spawnerSpawn(Location at) {
        if (!(at.getBlock().getState() instanceof StandInSpawner spawner)) throw new Refused("no spawner at " + where(at));
        // The mob goes to a fixed spot, the block's centre moved one block along +z, and only one
        // mob spawns per line; a real spawner picks random spots within its range and tries
        // several mobs, up to its spawn count, each cycle.
        Location spot = new Location(at.getWorld(), at.getBlockX() + 0.5, at.getBlockY(), at.getBlockZ() + 1.5);
        StandInEntity entity = Mobs.create(spawner.getSpawnedType(), spot);
        SpawnerSpawnEvent event = call(new SpawnerSpawnEvent(entity, spawner));
        if (event.isCancelled()) {
            out("spawner-spawn " + where(at) + ": cancelled (delay " + spawner.getDelay() + ")");
            return;
        }
        // The delay resets to exactly the minimum delay, so the delay printed after a spawn is
        // always the minimum; a real spawner draws a random delay between its minimum and maximum.
        spawner.setDelay(spawner.getMinSpawnDelay());
        boolean spawned = ((StandInWorld) at.getWorld()).spawn(entity, SpawnReason.SPAWNER);
        out("spawner-spawn " + where(at) + ": " + (spawned ? label(entity) : "spawn cancelled")
                + " (delay " + spawner.getDelay() + ")");
    }

    private void transform(StandInEntity from, EntityType to, EntityTransformEvent.TransformReason reason) {
        StandInEntity into = Mobs.create(to, from.getLocation());
        if (from instanceof StandInMob old && into instanceof StandInMob young && !old.isAdult()) young.setBaby();
        EntityTransformEvent event = call(new EntityTransformEvent(from, new ArrayList<>(List.of(into)), reason));
        if (event.isCancelled()) {
            out("transform " + label(from) + " into " + to + ": cancelled");
            return;
        }
        from.remove();
        List<String> made = new ArrayList<>();
        for (Entity result : event.getTransformedEntities()) {
            StandInEntity entity = (StandInEntity) result;
            entity.world().addEntity(entity);
            made.add(label(entity));
        }
        out("transform " + label(from) + " into " + String.join(", ", made));
    }

    // ------------------------------------------------------------------ blocks

    /** The block goes to air; its drops go through BlockDropItemEvent and what the event keeps lands. */
    private void breakBlock(StandInPlayer player, String[] a) {
        StandInWorld world = player.world();
        Block block = world.getBlockAt((int) Math.floor(Double.parseDouble(a[2])),
                (int) Math.floor(Double.parseDouble(a[3])), (int) Math.floor(Double.parseDouble(a[4])));
        if (a.length > 5) block.setType(material(a[5]));
        if (block.getType().isAir()) throw new Refused("nothing to break at " + where(block.getLocation()));
        BlockState before = block.getState();
        List<ItemStack> drops = new ArrayList<>();
        drops.add(new ItemStack(dropOf(block.getType()), 1));
        if (before instanceof Container container) {
            for (ItemStack content : container.getInventory().getContents()) if (content != null) drops.add(content.clone());
        }
        block.setType(Material.AIR);
        Location at = block.getLocation().add(0.5, 0.5, 0.5);
        List<Item> items = new ArrayList<>();
        for (ItemStack drop : drops) items.add(new StandInItem(at, drop, 10));
        // Only BlockDropItemEvent is fired here; breaking a block in the game fires
        // BlockBreakEvent first, and the tool and the game mode play no part here (in creative
        // mode a real break drops nothing).
        BlockDropItemEvent event = call(new BlockDropItemEvent(block, before, player, items));
        out("break " + player.getName() + " " + before.getType() + " at " + where(block.getLocation())
                + (event.isCancelled() ? ": drops cancelled" : ": " + event.getItems().size() + " drops land"));
        if (event.isCancelled()) return;
        for (Item item : event.getItems()) world.spawn((StandInItem) item, SpawnReason.CUSTOM);
    }

    /**
     * Every block drops one item, from this short table or else itself; in the game drops come
     * from loot tables and depend on the tool and its enchantments, so stone broken by hand drops
     * nothing there but cobblestone here.
     */
    private static Material dropOf(Material block) {
        return switch (block) {
            case GRASS_BLOCK -> Material.DIRT;
            case STONE -> Material.COBBLESTONE;
            case COAL_ORE -> Material.COAL;
            case IRON_ORE -> Material.RAW_IRON;
            case DIAMOND_ORE -> Material.DIAMOND;
            case EMERALD_ORE -> Material.EMERALD;
            case REDSTONE_ORE -> Material.REDSTONE;
            default -> block;
        };
    }

    private void explode(Location at, boolean byBlock) {
        // The event lists only the block at the point, and nothing is broken or damaged, whether
        // or not it is cancelled; a real explosion lists every block within its power and destroys
        // the ones the event keeps.
        List<Block> blocks = new ArrayList<>(List.of(at.getBlock()));
        boolean cancelled;
        if (byBlock) {
            cancelled = call(new BlockExplodeEvent(at.getBlock(), at.getBlock().getState(), blocks, 1f)).isCancelled();
        } else {
            StandInThing tnt = new StandInThing(EntityType.TNT, at);
            cancelled = call(new EntityExplodeEvent(tnt, at, blocks, 1f)).isCancelled();
        }
        out("explode " + (byBlock ? "block" : "TNT") + " at " + where(at) + ": " + (cancelled ? "cancelled" : "exploded"));
    }

    private void prime(Location at) {
        StandInThing tnt = new StandInThing(EntityType.TNT, at);
        if (call(new ExplosionPrimeEvent(tnt, 4f, false)).isCancelled()) {
            out("prime TNT at " + where(at) + ": cancelled");
            return;
        }
        out("prime TNT at " + where(at) + ": primed");
        // The explosion follows at once and the TNT is never added to a world; real primed TNT is
        // an entity that waits out its fuse, 80 ticks by default, before exploding.
        boolean cancelled = call(new EntityExplodeEvent(tnt, at, new ArrayList<>(List.of(at.getBlock())), 1f)).isCancelled();
        out("explode TNT at " + where(at) + ": " + (cancelled ? "cancelled" : "exploded"));
    }

    /** One item from the hopper's first filled slot into the container below. */
    private void hopperMove(Location at) {
        Container hopper = container(at);
        // The target is always the block below; a real hopper passes items to the container it
        // faces, which may be beside it, and does so on its own every few ticks instead of on a
        // console line.
        Location below = at.clone().add(0, -1, 0);
        Container target = container(below);
        Inventory source = hopper.getInventory();
        int slot = -1;
        for (int i = 0; i < source.getSize() && slot < 0; i++) if (source.getItem(i) != null) slot = i;
        if (slot < 0) throw new Refused("the hopper at " + where(at) + " is empty");
        ItemStack one = source.getItem(slot).clone();
        one.setAmount(1);
        InventoryMoveItemEvent event = call(new InventoryMoveItemEvent(source, one, target.getInventory(), true));
        if (event.isCancelled()) {
            out("hopper-move " + where(at) + ": blocked");
            return;
        }
        ItemStack moved = event.getItem();
        if (!target.getInventory().addItem(moved.clone()).isEmpty()) {
            out("hopper-move " + where(at) + ": blocked (target full)");
            return;
        }
        ItemStack from = source.getItem(slot);
        from.setAmount(from.getAmount() - 1);
        if (from.getAmount() <= 0) source.clear(slot);
        out("hopper-move " + where(at) + ": moved " + stack(moved));
    }

    // ------------------------------------------------------------------ items

    private void pickup(StandInPlayer player, StandInItem item) {
        if (item.getPickupDelay() > 0) throw new Refused(label(item) + " cannot be picked up for " + item.getPickupDelay() + " ticks");
        ItemStack stack = item.getItemStack();
        int room = room(player.getInventory(), stack);
        if (room <= 0) throw new Refused(player.getName() + " has no room for " + label(item));
        String what = "pickup " + player.getName() + " " + label(item);
        EntityPickupItemEvent event = call(new EntityPickupItemEvent(player, item,
                Math.max(0, stack.getAmount() - room)));
        if (event.isCancelled()) {
            out(what + ": cancelled" + after(item));
            return;
        }
        takeInto(player.getInventory(), item);
        out(what + ": taken" + after(item));
    }

    private void hopperPickup(Location at, StandInItem item) {
        Container hopper = container(at);
        String what = "hopper-pickup " + where(at) + " " + label(item);
        InventoryPickupItemEvent event = call(new InventoryPickupItemEvent(hopper.getInventory(), item));
        if (event.isCancelled()) {
            out(what + ": cancelled" + after(item));
            return;
        }
        takeInto(hopper.getInventory(), item);
        out(what + ": taken" + after(item));
    }

    /** addItem, and what did not fit stays as the item's amount. */
    private static void takeInto(Inventory inventory, StandInItem item) {
        if (!item.isValid()) return;
        Map<Integer, ItemStack> left = inventory.addItem(item.getItemStack().clone());
        if (left.isEmpty()) {
            item.remove();
        } else {
            ItemStack rest = item.getItemStack().clone();
            rest.setAmount(left.get(0).getAmount());
            item.setItemStack(rest);
        }
    }

    private static String after(StandInItem item) {
        return item.isValid() ? ", " + label(item) + " left on the ground" : ", item gone";
    }

    /** How many of the stack the inventory's storage can still take. */
    private static int room(Inventory inventory, ItemStack stack) {
        int room = 0;
        int storage = inventory instanceof StandInPlayerInventory ? 36 : inventory.getSize();
        for (int i = 0; i < storage; i++) {
            ItemStack there = inventory.getItem(i);
            if (there == null) room += stack.getMaxStackSize();
            else if (there.isSimilar(stack)) room += Math.max(0, stack.getMaxStackSize() - there.getAmount());
        }
        return room;
    }

    /** Unless cancelled, as much of the source as the target's stack takes moves over. */
    private void merge(StandInItem source, StandInItem target) {
        if (source == target) throw new Refused("an item cannot merge into itself");
        String what = "merge " + label(source) + " into " + label(target);
        ItemMergeEvent event = call(new ItemMergeEvent(source, target));
        if (event.isCancelled()) {
            out(what + ": cancelled" + after(source) + ", " + label(target));
            return;
        }
        if (!source.isValid() || !target.isValid() || !source.getItemStack().isSimilar(target.getItemStack())) {
            out(what + ": not merged");
            return;
        }
        ItemStack into = target.getItemStack();
        int moved = Math.min(source.getItemStack().getAmount(), Math.max(0, into.getMaxStackSize() - into.getAmount()));
        into.setAmount(into.getAmount() + moved);
        ItemStack from = source.getItemStack();
        from.setAmount(from.getAmount() - moved);
        if (from.getAmount() <= 0) source.remove();
        out(what + ": " + moved + " moved, now " + label(target) + after(source));
    }

    // ------------------------------------------------------------------ views

    /** Fires InventoryClickEvent; the items move only when it is not cancelled. */
    private void click(StandInPlayer player, int raw, ClickType click) {
        StandInView view = player.view();
        if (raw < 0 || raw >= view.countSlots()) throw new Refused("slot " + raw + " is outside the view");
        ItemStack current = view.getItem(raw);
        ItemStack cursor = player.getItemOnCursor().isEmpty() ? null : player.getItemOnCursor();
        InventoryAction action = action(click, current, cursor);
        int converted = view.convertSlot(raw);
        // Only QUICKBAR and CONTAINER are told apart, so slots the game reports as ARMOR,
        // CRAFTING, RESULT or FUEL count as CONTAINER here. In a 27-slot chest view, raw 54
        // converts to hotbar slot 0 and is QUICKBAR, while raw 30 converts to storage slot 12 and
        // is CONTAINER.
        InventoryType.SlotType slotType = raw >= view.getTopInventory().getSize() && converted < 9
                ? InventoryType.SlotType.QUICKBAR : InventoryType.SlotType.CONTAINER;
        InventoryClickEvent event = call(new InventoryClickEvent(view, slotType, raw, click, action));
        String what = "click " + player.getName() + " slot " + raw + " " + click;
        if (event.isCancelled()) {
            out(what + ": cancelled");
            return;
        }
        // Only the actions that action() picks are carried out, so game actions such as
        // COLLECT_TO_CURSOR, HOTBAR_SWAP or CLONE_STACK never happen; a click type other than
        // LEFT, RIGHT or a shift click, such as MIDDLE, acts as a plain left click.
        switch (action) {
            case PICKUP_ALL -> {
                player.setItemOnCursor(current);
                view.setItem(raw, null);
            }
            case PICKUP_HALF -> {
                ItemStack half = current.clone();
                half.setAmount((current.getAmount() + 1) / 2);
                current.setAmount(current.getAmount() - half.getAmount());
                view.setItem(raw, current);
                player.setItemOnCursor(half);
            }
            case PLACE_ALL, PLACE_SOME -> {
                int have = current == null ? 0 : current.getAmount();
                int moved = Math.min(cursor.getAmount(), cursor.getMaxStackSize() - have);
                ItemStack placed = cursor.clone();
                placed.setAmount(have + moved);
                view.setItem(raw, placed);
                cursor.setAmount(cursor.getAmount() - moved);
                player.setItemOnCursor(cursor);
            }
            case PLACE_ONE -> {
                ItemStack placed = cursor.clone();
                placed.setAmount((current == null ? 0 : current.getAmount()) + 1);
                view.setItem(raw, placed);
                cursor.setAmount(cursor.getAmount() - 1);
                player.setItemOnCursor(cursor);
            }
            case SWAP_WITH_CURSOR -> {
                view.setItem(raw, cursor);
                player.setItemOnCursor(current);
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory other = raw < view.getTopInventory().getSize() ? view.getBottomInventory() : view.getTopInventory();
                Map<Integer, ItemStack> left = other.addItem(current.clone());
                view.setItem(raw, left.isEmpty() ? null : left.get(0));
            }
            default -> { }
        }
        out(what + ": " + action);
    }

    private static InventoryAction action(ClickType click, ItemStack current, ItemStack cursor) {
        if (click.isShiftClick()) return current == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        if (cursor == null) {
            if (current == null) return InventoryAction.NOTHING;
            return click == ClickType.RIGHT ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL;
        }
        if (current != null && !current.isSimilar(cursor)) return InventoryAction.SWAP_WITH_CURSOR;
        if (current != null && current.getAmount() >= current.getMaxStackSize()) return InventoryAction.NOTHING;
        if (click == ClickType.RIGHT) return InventoryAction.PLACE_ONE;
        return current == null || current.getAmount() + cursor.getAmount() <= cursor.getMaxStackSize()
                ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_SOME;
    }

    /** Spreads the cursor evenly over the slots (InventoryDragEvent); unless cancelled the slots fill. */
    private void drag(StandInPlayer player, String slotList) {
        StandInView view = player.view();
        ItemStack cursor = player.getItemOnCursor();
        if (cursor.isEmpty()) throw new Refused(player.getName() + " has nothing on the cursor");
        List<Integer> raws = new ArrayList<>();
        for (String s : slotList.split(",")) {
            int raw = Integer.parseInt(s.trim());
            ItemStack there = view.getItem(raw);
            if (raw < 0 || raw >= view.countSlots()) throw new Refused("slot " + raw + " is outside the view");
            if (there == null || there.isSimilar(cursor)) raws.add(raw);
        }
        // Only the even split of a left-button drag is modelled: each slot gets the cursor amount
        // divided by the slot count, and never less than one. For example, 10 items over 3 slots
        // puts 3 in each and leaves 1 on the cursor. The game's right-button drag, one item per
        // slot, is not offered, and the event is always built with right set to false.
        int each = Math.max(1, cursor.getAmount() / Math.max(1, raws.size()));
        int left = cursor.getAmount();
        Map<Integer, ItemStack> added = new LinkedHashMap<>();
        for (int raw : raws) {
            ItemStack there = view.getItem(raw);
            int have = there == null ? 0 : there.getAmount();
            int put = Math.min(Math.min(each, left), cursor.getMaxStackSize() - have);
            if (put <= 0) continue;
            ItemStack now = cursor.clone();
            now.setAmount(have + put);
            added.put(raw, now);
            left -= put;
        }
        ItemStack newCursor = cursor.clone();
        newCursor.setAmount(left);
        InventoryDragEvent event = call(new InventoryDragEvent(view, left > 0 ? newCursor : null, cursor, false, added));
        String what = "drag " + player.getName() + " " + added.keySet();
        if (event.isCancelled()) {
            out(what + ": cancelled");
            return;
        }
        for (Map.Entry<Integer, ItemStack> entry : added.entrySet()) view.setItem(entry.getKey(), entry.getValue());
        player.setItemOnCursor(event.getCursor());
        out(what + ": placed");
    }

    private void view(StandInPlayer player) {
        StandInView view = player.view();
        if (view.isCrafting()) {
            out("view " + player.getName() + ": no menu open");
        } else {
            out("view " + player.getName() + ": " + view.getTitle() + " (" + view.getTopInventory().getSize() + " slots)");
            Inventory top = view.getTopInventory();
            for (int slot = 0; slot < top.getSize(); slot++) {
                ItemStack stack = top.getItem(slot);
                if (stack != null) out("  slot " + slot + " " + describe(stack));
            }
        }
        List<String> chat = player.received(VIEW_CHAT_LINES);
        out("chat " + player.getName() + ": " + chat.size() + " recent lines");
        for (String line : chat) out("  " + line);
    }

    /** Material and amount, then the name and each lore line as plain text. */
    private static String describe(ItemStack stack) {
        StringBuilder out = new StringBuilder(stack.getType().name());
        if (stack.getAmount() != 1) out.append(" x").append(stack.getAmount());
        ItemMeta meta = stack.getItemMeta();
        if (meta != null && meta.hasDisplayName()) out.append(" \"").append(Text.render(meta.displayName())).append('"');
        if (meta != null && meta.hasLore()) for (Component line : meta.lore()) out.append(" | ").append(Text.render(line));
        return out.toString();
    }

    private void inventory(StandInPlayer player) {
        out("inv " + player.getName() + ": hand slot " + player.getInventory().getHeldItemSlot()
                + ", cursor " + stack(player.getItemOnCursor()));
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack != null) out("  slot " + slot + " " + describe(stack));
        }
    }

    private void entities(StandInWorld only) {
        List<StandInEntity> all = new ArrayList<>();
        for (StandInWorld world : worlds) {
            if (only != null && world != only) continue;
            for (Entity entity : world.getEntities()) if (entity.isValid()) all.add((StandInEntity) entity);
        }
        all.sort(Comparator.comparingInt(StandInEntity::getEntityId));
        out("entities: " + all.size());
        for (StandInEntity entity : all) {
            String name = entity.customName() == null ? "" : " name=\"" + Text.render(entity.customName()) + "\"";
            String baby = entity instanceof StandInMob mob && !mob.isAdult() ? " baby" : "";
            out("  " + label(entity) + " at " + where(entity.getLocation()) + baby + name);
        }
    }

    private void tiles(StandInWorld only) {
        for (StandInWorld world : worlds) {
            if (only != null && world != only) continue;
            for (StandInBlockState tile : world.tiles()) {
                String what = tile.getType() + " at " + where(tile.getLocation());
                if (tile instanceof StandInSpawner spawner) {
                    what += " spawning " + spawner.getSpawnedType() + ", delay " + spawner.getDelay()
                            + ", min delay " + spawner.getMinSpawnDelay();
                } else if (tile instanceof Container container) {
                    List<String> items = new ArrayList<>();
                    for (ItemStack stack : container.getInventory().getContents()) if (stack != null) items.add(stack(stack));
                    what += items.isEmpty() ? ", empty" : ", " + String.join(", ", items);
                }
                out("  " + what);
            }
        }
    }

    // ------------------------------------------------------------------ parsing and printing

    private static String rest(String line, int fromWord) {
        String[] parts = line.split("\\s+", fromWord + 1);
        if (parts.length <= fromWord) throw new IndexOutOfBoundsException();
        return parts[fromWord];
    }

    private static boolean bool(String value) {
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "true", "yes", "on" -> true;
            case "false", "no", "off" -> false;
            default -> throw new IllegalArgumentException("not true or false: " + value);
        };
    }

    private static int positive(String value) {
        int n = Integer.parseInt(value);
        if (n <= 0) throw new IllegalArgumentException("not a positive amount: " + value);
        return n;
    }

    private StandInPlayer player(String[] a, int i) {
        StandInPlayer player = (StandInPlayer) player(a[i]);
        if (player == null) throw new Refused(a[i] + " is not online");
        return player;
    }

    private StandInWorld world(String name, boolean required) {
        World world = world(name);
        if (world == null && required) throw new Refused("no world " + name);
        return (StandInWorld) world;
    }

    private Location location(String[] a, int i) {
        return new Location(world(a[i], true), Double.parseDouble(a[i + 1]), Double.parseDouble(a[i + 2]),
                Double.parseDouble(a[i + 3]));
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) throw new Refused("no material " + name);
        return material;
    }

    private static EntityType entityType(String name) {
        try {
            return EntityType.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            throw new Refused("no entity type " + name);
        }
    }

    private StandInEntity entity(String id) {
        int wanted = Integer.parseInt(id.startsWith("#") ? id.substring(1) : id);
        for (StandInWorld world : worlds) {
            for (Entity entity : world.getEntities()) if (entity.getEntityId() == wanted && entity.isValid()) return (StandInEntity) entity;
        }
        throw new Refused("no entity #" + wanted);
    }

    private StandInLiving living(String id) {
        if (entity(id) instanceof StandInLiving living) return living;
        throw new Refused("#" + id.replace("#", "") + " is not alive");
    }

    private StandInItem item(String id) {
        if (entity(id) instanceof StandInItem item) return item;
        throw new Refused("#" + id.replace("#", "") + " is not an item");
    }

    private static Container container(Location at) {
        if (at.getBlock().getState() instanceof Container container) return container;
        throw new Refused("no container at " + where(at));
    }

    /** {@code #12 ZOMBIE}, {@code #13 ITEM COBBLESTONE x64}, {@code #1 PLAYER Steve}. */
    static String label(Entity entity) {
        String base = "#" + entity.getEntityId() + " " + entity.getType();
        if (entity instanceof Item item) return base + " " + stack(item.getItemStack());
        if (entity instanceof Player player) return base + " " + player.getName();
        return base;
    }

    static String stack(ItemStack stack) {
        return stack == null || stack.isEmpty() ? "nothing" : stack.getType() + " x" + stack.getAmount();
    }

    static String where(Location at) {
        return (at.getWorld() == null ? "?" : at.getWorld().getName()) + " " + num(at.getX()) + " " + num(at.getY())
                + " " + num(at.getZ());
    }

    static String num(double value) {
        if (value == Math.rint(value) && Math.abs(value) < 1e15) return String.valueOf((long) value);
        return String.valueOf(Math.round(value * 100) / 100.0);
    }
}
