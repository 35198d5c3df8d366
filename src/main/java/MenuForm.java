import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class MenuForm extends Form implements Runnable, CommandListener {
    public MenuForm(int param_menuType, int param_numNodes, int param_ms) {
        super("");
        this.numNodes = param_numNodes;
        this.ms = param_ms;
        init(param_menuType);
    }

    public MenuForm(int param_menuType) {
        super("");
        init(param_menuType);
    }

    /** 초기화 공통 */
    private void init(int param_menuType) {
        this.menuType = param_menuType;
        texts = Draw.split(Draw.readText("/s.pak", 2), '\n');
        setCommandListener(this);
        showScreen(param_menuType);
    }

    /**
     * 폼 표시
     */
    public final void show() {
        Display.getDisplay(Draw.midlet).setCurrent(this);
    }

    /**
     * 게임 화면으로 복귀
     */
    private static void returnToGame() {
        Display.getDisplay(Draw.midlet).setCurrent(GameConfig.gameScreen);
        GameConfig.paused = false;
    }

    // 화면 번호별 커맨드 로직
    private void showScreen(int scrId) {
        this.deleteAll();
        if (okCommand != null) removeCommand(okCommand);
        if (backCommand != null) removeCommand(backCommand);
        this.screen = scrId;
        this.setTitle(texts[scrId]);

        switch (scrId) {
            // ── 화면 0: 결과 ──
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
                    s += texts[10] + this.ms + "\n" + texts[11] + getPlayerRank(this.numNodes) + "\n";
                s += texts[12] + getAvgStat() + "\n" + texts[13] + getPlayerRating();
                this.append(s);
                return;
            }
            // ── 화면 1: 입력 ──
            case 1: {
                this.append(new TextField(texts[14], userInput, 13, TextField.NUMERIC));
                this.okCommand = new Command(texts[15], Command.OK, 1);
                this.backCommand = new Command(texts[16], Command.BACK, 1);
                this.addCommand(this.okCommand);
                break;
            }
            // ── 화면 2: 전송 성공 / 화면 5: 안내 ──
            case 2:
            case 5: {
                this.append((scrId == 2 ? texts[17] + "\n" : "") + texts[18] + texts[19]);
                this.okCommand = new Command(texts[22], Command.OK, 1);
                this.addCommand(this.okCommand);
                this.backCommand = new Command(texts[scrId == 2 ? 23 : 26], Command.BACK, 1);
                break;
            }
            // ── 화면 3: 전송 실패 (재시도) ──
            case 3: {
                this.append(texts[24]);
                this.okCommand = new Command(texts[25], Command.OK, 1);
                this.backCommand = new Command(texts[23], Command.BACK, 1);
                this.addCommand(this.okCommand);
                break;
            }
            // ── 화면 4: 상세 결과 ──
            case 4: {
                String s = "";
                for (int i = 0; i < 8; i++)
                    s += texts[27] + texts[28 + i] + texts[36] + getPlayerRank(i) + "\n";
                s += texts[12] + getAvgStat() + "\n" + texts[13] + getPlayerRating();
                this.append(s);
                this.backCommand = new Command(texts[26], Command.BACK, 1);
                break;
            }
            // ── 화면 6 ──
            case 6: {
                this.append(texts[41]);
                this.backCommand = new Command(texts[23], Command.BACK, 1);
                break;
            }
            default:
                return;
        }
        this.addCommand(this.backCommand);
    }

    // 커맨드 핸들러
    public final void commandAction(Command currentCmd, Displayable displayable) {
        switch (this.screen) {
            case 0: // 결과 화면
                if (currentCmd == okCommand) showScreen(1);
                else if (currentCmd == backCommand) {
                    if (menuType == 0) returnToGame();
                    else showScreen(5);
                }
                break;

            case 1: // 입력
                if (busy)
                    return;
                else {
                    userInput = ((TextField) get(0)).getString().trim();
                    if (currentCmd == okCommand) {
                        busy = true;
                        startSubmit();
                    } else if (currentCmd == backCommand) showScreen(0);
                    break;
                }

            case 2: // 전송 성공
                if (currentCmd == okCommand) {
                    String s = texts[21];
                    Draw.launch(s);
                } else if (currentCmd == backCommand) showScreen(0);
                break;

            case 3: // 전송 실패
                if (currentCmd == okCommand && !busy) {
                    busy = true;
                    startSubmit();
                } else if (currentCmd == backCommand) showScreen(1);
                break;

            case 4: // 상세 결과
                if (currentCmd == backCommand) showScreen(0);
                break;

            case 5: // 안내
                if (currentCmd == okCommand) {
                    String s = texts[21];
                    Draw.launch(s);
                } else if (currentCmd == backCommand) {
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

    // ── 결과 전송 ──

    /**
     * 결과 전송 (별도 스레드에서 실행)
     */
    public final void run() {
        String s = texts[38] + (userInput.equals("") ? "0" : userInput) + " " + getPlayerRating();
        String s1 = Draw.hash(s);
        s1 = s1.substring(0, 2) + s1.substring(s1.length() - 2);
        s = texts[37] + s + " " + s1 + texts[39];
        int i = Draw.send(s, texts[40]);
        showScreen(i != 1 ? 3 : 2); // 성공 시 화면2, 실패/거부 시 화면3
        busy = false;
    }

    /** Thread로 전송 시작 */
    private void startSubmit() {
        new Thread(this).start();
    }

    // ── 상태 ──
    private String texts[]; // 텍스트 리스트
    private int numNodes, ms, menuType; // 기록 인덱스, 표시 값, 메뉴 타입
    private Command okCommand, backCommand; // OK, BACK
    private int screen; // 현재 화면
    private static String userInput = ""; // 입력값 (static)
    private boolean busy = false;

    // ── GameConfig 값 접근 ──

    private static int getPlayerRank(int i) {
        return GameConfig.getScore(0 + i);
    }

    /** 합산 */
    private static int getAvgStat() {
        int idx = 8;
        int j = 0;
        while (--idx >= 0)
            j += GameConfig.getScore(0 + idx);
        return j;
    }

    // ── 등급 (1~100) ──
    private static int getPlayerRating() {
        int i = 0;
        for (int j = 8; --j >= 0;)
            i += Draw.clamp(GameConfig.getScore(0 + j), 0, 1000);
        return Draw.clamp(i * 100 / 8000, 1, 100);
    }
}
