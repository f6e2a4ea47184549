// Stand-in for Paper's org.bukkit.Sound: the sounds the plugin plays plus a few common ones.
package org.bukkit;

/** A sound event, with its key in the game. */
public enum Sound implements Keyed {
    BLOCK_ANVIL_LAND("block.anvil.land"),
    BLOCK_NOTE_BLOCK_BASS("block.note_block.bass"),
    BLOCK_NOTE_BLOCK_CHIME("block.note_block.chime"),
    BLOCK_NOTE_BLOCK_PLING("block.note_block.pling"),
    ENTITY_ENDERMAN_TELEPORT("entity.enderman.teleport"),
    ENTITY_EXPERIENCE_ORB_PICKUP("entity.experience_orb.pickup"),
    ENTITY_ITEM_PICKUP("entity.item.pickup"),
    ENTITY_PLAYER_LEVELUP("entity.player.levelup"),
    ENTITY_VILLAGER_NO("entity.villager.no"),
    ENTITY_VILLAGER_YES("entity.villager.yes"),
    ITEM_BOOK_PAGE_TURN("item.book.page_turn"),
    UI_BUTTON_CLICK("ui.button.click");

    private final String key;

    Sound(String key) {
        this.key = key;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(key);
    }
}
