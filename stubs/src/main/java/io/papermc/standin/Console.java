// Stand-in server part: the console sender; what it is sent prints as plain text through StandInServer.out.
package io.papermc.standin;

import net.kyori.adventure.text.Component;

import org.bukkit.command.ConsoleCommandSender;

final class Console implements ConsoleCommandSender {
    private final StandInServer server;

    Console(StandInServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        server.out(message.replaceAll("§[0-9a-fk-orxA-FK-ORX]", ""));
    }

    @Override
    public void sendMessage(Component message) {
        server.out(Text.render(message));
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }
}
