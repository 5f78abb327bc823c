/*
 * main runs the run method under JUnit with Robolectric, then halts with 0 or 1. run starts the
 * app through Device and reads one command per line from standard input. After each command it
 * prints the screen, or prints "! " and the message when that command throws.
 */
package com.example.test5.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, with the device stand-in (Device): the launcher
 * activity with the manifest's application, then prints each screen and carries out the user's
 * commands read from standard input, one a line (see HELP).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final String HELP = String.join("\n",
            "commands:",
            "  type <id> <text>   type text into the field with that id (replaces its text)",
            "  click <id>         tap the view with that id (a button, a check box)",
            "  tap <text>         tap what shows that text (a button, a drawer section, a setting)",
            "  drawer             swipe the navigation drawer open, or closed when it is open",
            "  row <n>            tap the radio button of record n of the list (1 = first)",
            "  pick <id> <n>      choose item n of a spinner (1 = first)",
            "  menu <title>       the action bar's menu item, e.g. menu Settings",
            "  back               the back key",
            "  screen             show the screen again",
            "  quit");

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        if (!result.wasSuccessful()) {
            System.err.println(result.getFailures().get(0).getTrace());
        }
        // Android ends an app's process without running its shutdown hooks
        System.out.flush();
        Runtime.getRuntime().halt(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Device.start();
        System.out.print(Device.screen());
        System.out.println(HELP);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = prompt(input)) != null; ) {
            String[] words = line.trim().split(" ", 3);
            try {
                switch (words[0]) {
                    case "": continue;
                    case "quit": return;
                    case "type": Device.type(words[1], words.length > 2 ? words[2] : ""); break;
                    case "click": Device.click(words[1]); break;
                    case "tap": Device.tap(line.trim().substring(4)); break;
                    case "drawer": Device.drawer(); break;
                    case "row": Device.row(Integer.parseInt(words[1])); break;
                    case "pick": Device.pick(words[1], Integer.parseInt(words[2])); break;
                    case "menu": Device.menu(line.trim().substring(5)); break;
                    case "back": Device.back(); break;
                    case "screen": break;
                    default: System.out.println(HELP); continue;
                }
                System.out.print(Device.screen());
            } catch (RuntimeException e) {
                System.out.println("! " + e.getMessage());
            }
        }
    }

    private static String prompt(BufferedReader input) throws java.io.IOException {
        System.out.print("> ");
        System.out.flush();
        return input.readLine();
    }
}
