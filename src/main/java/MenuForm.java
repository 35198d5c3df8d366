/*
 * Shows a score form that switches between numbered screens. showScreen clears the form, titles it
 * with texts[screen] and adds that screen's text and OK/BACK commands; commandAction picks the
 * next screen from the current one and the command fired. Submitting runs run() on a new thread,
 * which sends the entered number and the player rating with a short check string, then shows
 * screen 2 when the answer is 1 and screen 3 otherwise. The busy flag blocks a second submit while
 * one runs, and returnToGame hands the display back to the game canvas and unpauses.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class MenuForm extends Form implements Runnable, CommandListener {
    public MenuForm(int menuType, int stage, int score) {
        super("");
        this.stage = stage;
        this.score = score;
        init(menuType);
    }

    /**
     * Here stage and score stay 0; screen 0 reads them only when menuType is 0.
     */
    public MenuForm(int menuType) {
        super("");
        init(menuType);
    }

    /** Shared initialisation */
    private void init(int menuType) {
        this.menuType = menuType;
        // Screen ids double as indexes into texts for the title, and the screens read entries up
        // to texts[41].
        texts = Draw.split(Draw.readText("/s.pak", 2), '\n');
        setCommandListener(this);
        showScreen(menuType);
    }

    /**
     * Shows the form
     */
    public final void show() {
        Display.getDisplay(Draw.midlet).setCurrent(this);
    }

    /**
     * Returns to the game screen
     */
    private static void returnToGame() {
        Display.getDisplay(Draw.midlet).setCurrent(GameConfig.canvas);
        GameConfig.paused = false;
    }

    // commands by screen number
    private void showScreen(int scrId) {
        // Old commands are removed before new ones are made, so only the current screen's commands
        // remain on the form.
        this.deleteAll();
        if (okCommand != null) removeCommand(okCommand);
        if (backCommand != null) removeCommand(backCommand);
        this.screen = scrId;
        this.setTitle(texts[scrId]);

        switch (scrId) {
            // ── Screen 0: results ──
            case 0: {
                this.okCommand = new Command(texts[7], Command.OK, 1);
                if (this.menuType == 0)
                    this.backCommand = new Command(texts[8], Command.BACK, 1);
                else
                    this.backCommand = new Command(texts[26], Command.BACK, 1);

                this.addCommand(this.okCommand);
                this.addCommand(this.backCommand);
                this.append(texts[9] + "\n");

                String s = "";
                if (this.menuType == 0)
                    s += texts[10] + this.score + "\n" + texts[11] + getBestScore(this.stage) + "\n";
                s += texts[12] + getTotalScore() + "\n" + texts[13] + getPlayerRating();
                this.append(s);
                // Returns here because both commands were already added, unlike the cases that
                // break to the shared addCommand below.
                return;
            }
            // ── Screen 1: input ──
            case 1: {
                // userInput is static, so the last entry is offered again in later forms; the
                // field takes at most 13 numeric characters.
                this.append(new TextField(texts[14], userInput, 13, TextField.NUMERIC));
                this.okCommand = new Command(texts[15], Command.OK, 1);
                this.backCommand = new Command(texts[16], Command.BACK, 1);
                this.addCommand(this.okCommand);
                break;
            }
            // ── Screen 2: sent / screen 5: notice ──
            case 2:
            case 5: {
                this.append((scrId == 2 ? texts[17] + "\n" : "") + texts[18] + texts[19]);
                this.okCommand = new Command(texts[22], Command.OK, 1);
                this.addCommand(this.okCommand);
                // The back command is built here but added after the switch, like screens 3, 4 and
                // 6.
                this.backCommand = new Command(texts[scrId == 2 ? 23 : 26], Command.BACK, 1);
                break;
            }
            // ── Screen 3: not sent (retry) ──
            case 3: {
                this.append(texts[24]);
                this.okCommand = new Command(texts[25], Command.OK, 1);
                this.backCommand = new Command(texts[23], Command.BACK, 1);
                this.addCommand(this.okCommand);
                break;
            }
            // ── Screen 4: detailed results ──
            case 4: {
                String s = "";
                for (int i = 0; i < 8; i++)
                    s += texts[27] + texts[28 + i] + texts[36] + getBestScore(i) + "\n";
                s += texts[12] + getTotalScore() + "\n" + texts[13] + getPlayerRating();
                this.append(s);
                this.backCommand = new Command(texts[26], Command.BACK, 1);
                break;
            }
            // ── Screen 6 ──
            case 6: {
                this.append(texts[41]);
                this.backCommand = new Command(texts[23], Command.BACK, 1);
                break;
            }
            default:
                // An unknown id leaves the form empty with no commands.
                return;
        }
        this.addCommand(this.backCommand);
    }

    // command handler
    public final void commandAction(Command currentCmd, Displayable displayable) {
        switch (this.screen) {
            case 0: // results screen
                if (currentCmd == okCommand) showScreen(1);
                else if (currentCmd == backCommand) {
                    if (menuType == 0) returnToGame();
                    else showScreen(5);
                }
                break;

            case 1: // input
                // While a submit thread runs, every command on the input screen is ignored,
                // including back.
                if (busy)
                    return;
                else {
                    // The entry is saved for either command, so going back keeps what was typed.
                    userInput = ((TextField) get(0)).getString().trim();
                    if (currentCmd == okCommand) {
                        busy = true;
                        startSubmit();
                    } else if (currentCmd == backCommand) showScreen(0);
                    break;
                }

            case 2: // sent
                if (currentCmd == okCommand) {
                    Draw.launch(texts[21]);
                } else if (currentCmd == backCommand) showScreen(0);
                break;

            case 3: // not sent
                if (currentCmd == okCommand && !busy) {
                    busy = true;
                    startSubmit();
                } else if (currentCmd == backCommand) showScreen(1);
                break;

            case 4: // detailed results
                if (currentCmd == backCommand) showScreen(0);
                break;

            case 5: // notice
                if (currentCmd == okCommand) {
                    Draw.launch(texts[21]);
                } else if (currentCmd == backCommand) {
                    // The form is rebuilt as screen 6 before the display switches to the game
                    // canvas.
                    showScreen(6);
                    returnToGame();
                    break;
                }
                break;

            case 6:
                if (currentCmd == backCommand)
                    returnToGame();
                break;

            default:
                break;
        }
    }

    // ── Sending the result ──

    /**
     * Sends the result (runs in a separate thread)
     */
    public final void run() {
        // An empty entry is sent as "0", and the rating follows after a space, e.g. input "42"
        // with rating 25 gives texts[38] + "42 25".
        String s = texts[38] + (userInput.equals("") ? "0" : userInput) + " " + getPlayerRating();
        String check = Draw.hash(s);
        // Keeps the first two and last two characters of the hash, e.g. "abcdef" becomes "abef"; a
        // hash shorter than two characters makes substring throw.
        check = check.substring(0, 2) + check.substring(check.length() - 2);
        s = texts[37] + s + " " + check + texts[39];
        int answer = Draw.send(s, texts[40]);
        // The screen is rebuilt from the sending thread; busy is cleared only afterwards, so a
        // retry cannot start before the result screen is up.
        showScreen(answer != 1 ? 3 : 2); // screen 2 on success, screen 3 on failure or refusal
        busy = false;
    }

    /** Starts sending in a Thread */
    private void startSubmit() {
        new Thread(this).start();
    }

    // ── State ──
    private String texts[]; // text list
    private int stage, score, menuType; // the record's stage, the score shown, menu type
    private Command okCommand, backCommand; // OK, BACK
    private int screen; // current screen
    private static String userInput = ""; // input value (static)
    private boolean busy = false;

    // ── Access to GameConfig values ──

    private static int getBestScore(int stage) {
        return GameConfig.getScore(0 + stage);
    }

    /** Sum */
    private static int getTotalScore() {
        int stage = 8;
        int total = 0;
        // Sums stages 7 down to 0, the same eight stages the detailed screen lists.
        while (--stage >= 0)
            total += GameConfig.getScore(0 + stage);
        return total;
    }

    // ── Rating (1-100) ──
    private static int getPlayerRating() {
        int total = 0;
        for (int stage = 8; --stage >= 0;)
            total += Draw.clamp(GameConfig.getScore(0 + stage), 0, 1000);
        // Scales the total to a percentage with integer division, then clamps it to 1..100, e.g. a
        // total of 2000 gives 25, and all zeros gives 1.
        return Draw.clamp(total * 100 / 8000, 1, 100);
    }
}
