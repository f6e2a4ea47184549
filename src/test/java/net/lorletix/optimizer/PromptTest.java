/*
 * Tests the chat question behind sopt panic: each question carries a token in a clickable
 * /soptanswer button, and only the asked player may answer, once, before the deadline. Wrong
 * players, the console, used, unknown, late and missing tokens all get the same refusal. token
 * pulls the token from the button text; age rewrites the entry in ChatPrompt's private pending map
 * by reflection so its deadline lies in the past without a wait of a minute.
 */
package net.lorletix.optimizer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lorletix.optimizer.core.gui.ChatPrompt;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 22: the answer buttons of a chat question, and the tokens ChatPrompt refuses. */
class PromptTest {

    /**
     * The one reply for every refused answer, so the tests cannot tell the cases apart by message.
     */
    private static final String EXPIRED = "That question has expired or was not asked to you.";

    @TempDir
    Path dir;

    @Test
    void onlyTheAskedPlayerAnswersOnceBeforeTheTokenExpires() throws Exception {
        try (Session s = Session.start(dir)) {
            s.run(":join Steve en_US op");
            s.run(":join Alex en_US");
            String first = token(s.as("Steve", "sopt panic 5"));
            assertTrue(s.as("Alex", "soptanswer " + first + " yes").contains("[to Alex] " + EXPIRED));
            assertTrue(s.run("soptanswer " + first + " yes").contains(EXPIRED));
            // Answering no uses up the token, so the following yes is refused.
            assertTrue(s.as("Steve", "soptanswer " + first + " no").contains("[to Steve] Cancelled, nothing was changed."));
            assertTrue(s.as("Steve", "soptanswer " + first + " yes").contains(EXPIRED));
            assertTrue(s.as("Steve", "soptanswer AAAAAAAAAAAAAAAA yes").contains(EXPIRED));
            assertTrue(s.as("Steve", "soptanswer").contains(EXPIRED));

            String late = token(s.as("Steve", "sopt panic 5"));
            // The aged token is refused, and one tick later panic is still off.
            age(s.core().prompt(), late);
            assertTrue(s.as("Steve", "soptanswer " + late + " yes").contains(EXPIRED));
            s.ticks(1);
            assertFalse(s.core().panic().active());

            String yes = token(s.as("Steve", "sopt panic 5"));
            assertFalse(s.as("Steve", "soptanswer " + yes + " yes").contains(EXPIRED));
            s.ticks(1);
            assertTrue(s.run("sopt status").contains("Panic mode is on for 5 more minutes."));
        }
    }

    private static String token(String asked) {
        // \S+ takes the token up to the space before yes.
        Matcher m = Pattern.compile("\\{click: /soptanswer (\\S+) yes}").matcher(asked);
        assertTrue(m.find(), asked);
        return m.group(1);
    }

    /** Moves a pending question's deadline into the past, as if its minute had gone by. */
    @SuppressWarnings("unchecked")
    private static void age(ChatPrompt prompt, String token) throws Exception {
        // The map is keyed by token; its values are records.
        Field field = ChatPrompt.class.getDeclaredField("pending");
        field.setAccessible(true);
        Map<String, Object> pending = (Map<String, Object>) field.get(prompt);
        Object entry = pending.get(token);
        // The four record components are read in order through their accessors; their return types
        // select the canonical constructor. The code expects exactly four components with the
        // deadline last, in epoch milliseconds.
        Object[] values = new Object[4];
        Class<?>[] types = new Class<?>[4];
        for (int i = 0; i < 4; i++) {
            Method accessor = entry.getClass().getRecordComponents()[i].getAccessor();
            accessor.setAccessible(true);
            values[i] = accessor.invoke(entry);
            types[i] = accessor.getReturnType();
        }
        // One millisecond before now puts the deadline in the past.
        values[3] = System.currentTimeMillis() - 1;
        Constructor<?> constructor = entry.getClass().getDeclaredConstructor(types);
        constructor.setAccessible(true);
        // A record cannot be changed, so a new one with the old values and the new deadline
        // replaces it under the same token.
        pending.put(token, constructor.newInstance(values));
    }
}
