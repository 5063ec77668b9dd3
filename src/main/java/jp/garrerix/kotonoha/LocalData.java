/*
 * Holds one play session's state and converts it to and from a line-based text save format. The
 * state is an array of image layers, a Script record and a Flags map of string values. The Script
 * record holds the current position, a fixed-size call stack, message, sound, face, frame and
 * camera settings. saveBeta also pulls the message window block, the canvas layer order and the
 * layer parameters from the Avg context, and writes everything as bracketed section headers
 * followed by their lines. loadBeta parses that text back: script fields go straight into Script,
 * flags into Flags. The message block, layer order and layer map are kept as raw strings in
 * messageWindow, layerOrder and layerMap for other code to apply.
 */
package jp.garrerix.kotonoha;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * clone gives a copy whose layers, script status, stack and flags can change without affecting the
 * original; the other fields stay shared.
 */
class LocalData extends TData implements Cloneable {
    /**
     * Text of the [message] section rebuilt by loadBeta, one saved line per line with its newline
     * restored; reset to "" at the start of every load.
     */
    String messageWindow;
    /**
     * Each line found under an [order] header, kept exactly as saved, e.g. "Keys:bg,ch," with the
     * prefix and trailing comma still in place.
     */
    List<String> layerOrder = new ArrayList<>();
    /**
     * Layer key to parameter string, taken from [layer] lines split at their first colon; a later
     * line with the same key replaces the earlier value.
     */
    Map<String, String> layerMap = new HashMap<>();
    /**
     * The constructor's Context cast to Avg; saveBeta reads the message window, canvas and movie
     * objects through it, and loadBeta restores the movie.
     */
    private Avg avg;
    private String id;
    /**
     * One Image per layer; the layer at index i starts with priority i, both here and after
     * initialize.
     */
    Image[] image;
    Script script;
    Flags flags;

    /**
     * The context must be an Avg instance, otherwise the cast throws ClassCastException. The
     * Script constructor runs its own initialize, so a fresh LocalData is already in the reset
     * state.
     */
    LocalData(Context context, String imeienc) {
        avg = (Avg) context;
        id = imeienc;
        image = new Image[ImageLayerCount];
        for (int i = 0; i < ImageLayerCount; i++) {
            image[i] = new Image(i);
        }
        script = new Script();
        flags = new Flags();
    }

    /**
     * Resets the existing objects in place rather than replacing them, so references to them held
     * elsewhere stay valid. messageWindow, layerOrder and layerMap are left as they are.
     */
    void initialize() {
        for (int i = 0; i < ImageLayerCount; i++) {
            image[i].initialize(i);
        }
        script.initialize();
        flags.initialize();
    }

    @Override
    public LocalData clone() {
        try {
            // Object.clone copies fields shallowly, so layerOrder, layerMap and avg stay shared
            // with the original; image, script and flags are replaced below.
            LocalData ld = (LocalData) super.clone();
            // A new array is needed because the shallow copy would share the original array and
            // its Image objects.
            ld.image = new Image[ImageLayerCount];
            for (int i = 0; i < ImageLayerCount; i++) {
                ld.image[i] = image[i].clone();
            }
            // Script.clone copies the status and the stack, and Flags.clone the local map, so a
            // load into the copy, or a step of the original, leaves the other as it was.
            ld.script = script.clone();
            ld.flags = flags.clone();
            return ld;
        } catch (CloneNotSupportedException e) {
            // Unreachable in practice because the class implements Cloneable; this only satisfies
            // the checked exception.
            throw new InternalError(e.toString());
        }
    }

    /**
     * Builds the whole save text by string concatenation in a fixed order: [script], [message],
     * one [order] per list, one [layer] per map entry, then [flag]. The result is encoded with the
     * platform default charset, the same charset loadBeta's new String(buf) decodes with.
     */
    byte[] saveBeta() {
        String saveString = "";

        // The pair's first value is the block written under [message]. Its second value is stored
        // into script.message before writing, so saving also updates the in-memory message.
        Pair<String, String> meswinData = avg.tMessageBeta.getSaveData();
        script.message = meswinData.second;

        //Header
        saveString += "[script]\n";

        //Status
        saveString += String.format("%s:%s\n", "Status", script.status.getSaveString());

        //Stack
        for (int i = 0; i < script.stack.length; i++) {
            // Writes every slot regardless of stackPointer, so loadBeta can restore the slots by
            // position and StackPointer says how many are in use.
            saveString += String.format("%s:%s\n", "Stack", script.stack[i].getSaveString());
        }
        // Locale.US keeps %d output in ASCII digits without grouping, which Integer.parseInt in
        // loadBeta can read.
        saveString += String.format(Locale.US, "%s:%d\n", "StackPointer", script.stackPointer);

        //Other
        saveString += String.format("%s:%s\n", "SaveTitle", script.savetitle);
        // Real newlines become a backslash followed by n, so the message stays on one line; "a\nb"
        // is written as a, \, n, b. A null message is written as "null" and read back as null.
        saveString += String.format("%s:%s\n", "Message", script.message==null?null:script.message.replaceAll("\n", "\\\\n"));
        saveString += String.format(Locale.US, "%s:%d\n", "MessageMode", script.messageMode);
        saveString += String.format("%s:%s\n", "BGM", script.bgm);
        saveString += String.format(Locale.US, "%s:%d\n", "BGMCount", script.bgmcount);
        saveString += String.format("%s:%s\n", "SE", script.se);
        saveString += String.format("%s:%s\n", "SE1", script.se1);
        saveString += String.format("%s:%s\n", "SE2", script.se2);
        saveString += String.format("%s:%s\n", "SE3", script.se3);
        saveString += String.format(Locale.US, "%s:%d\n", "SECount", script.secount);
        saveString += String.format(Locale.US, "%s:%d\n", "SECount1", script.secount1);
        saveString += String.format(Locale.US, "%s:%d\n", "SECount2", script.secount2);
        saveString += String.format(Locale.US, "%s:%d\n", "SECount3", script.secount3);
        saveString += String.format("%s:%s\n", "Voice", script.voice);
        saveString += String.format("%s:%s\n", "Voice2", script.voice2);
        // Booleans are stored as 1 or 0; loadBeta treats any nonzero number as true.
        saveString += String.format(Locale.US, "%s:%d\n", "AutoSave", script.autoSave?1:0);
        saveString += String.format(Locale.US, "%s:%d\n", "FontSize", script.fontSize);
        saveString += String.format(Locale.US, "%s:%d\n", "FontSizeDefault", script.fontSizeDefault);
        saveString += String.format("%s:%s\n", "FaceFileName", script.faceFileName);
        saveString += String.format(Locale.US, "%s:%d\n", "FaceX", script.faceX);
        saveString += String.format(Locale.US, "%s:%d\n", "FaceY", script.faceY);
        saveString += String.format(Locale.US, "%s:%d\n", "FrameImage", script.frameImage);

        saveString += String.format(Locale.US, "%s:%d\n", "Negative", script.negative?1:0);
        saveString += String.format(Locale.US, "%s:%d\n", "CameraX", script.cameraX);
        saveString += String.format(Locale.US, "%s:%d\n", "CameraY", script.cameraY);
        // %f with Locale.US always uses a dot and six decimals, e.g. 1.25 is written "1.250000",
        // which Float.parseFloat reads back.
        saveString += String.format(Locale.US, "%s:%f\n", "CameraScale", script.cameraScale);
        saveString += String.format(Locale.US, "%s:%d\n", "CameraSV", script.cameraSV);
        saveString += String.format(Locale.US, "%s:%d\n", "CameraSH", script.cameraSH);
        saveString += String.format(Locale.US, "%s:%d\n", "CameraSVI", script.cameraSVI);
        saveString += String.format(Locale.US, "%s:%d\n", "CameraSHI", script.cameraSHI);
        saveString += String.format(Locale.US, "%s:%d\n", "CameraSTime", script.cameraSTime);
        saveString += String.format(Locale.US, "%s:%d\n", "CameraQV", script.cameraQV);
        saveString += String.format(Locale.US, "%s:%d\n", "CameraQH", script.cameraQH);
        saveString += String.format(Locale.US, "%s:%d\n", "CameraQI", script.cameraQI);
        saveString += String.format(Locale.US, "%s:%d\n", "CameraQTime", script.cameraQTime);
        // The Movie line appears only when a movie object exists; loadBeta likewise applies it
        // only when one exists.
        if (avg.tmovie2 != null) {
            saveString += String.format("%s:%s\n", "Movie", avg.tmovie2.getSaveString());
        }

        //Message
        saveString += "[message]\n" + meswinData.first;

        //LayerOrder
        for (List<String> v : avg.tCanvasDelta.layerOrder) {
            // Each inner list gets its own [order] header and one "Keys:" line with every key
            // followed by a comma; ["bg","ch"] gives "Keys:bg,ch,".
            saveString += "[order]\nKeys:";
            for (String key : v) {
                saveString += key + ",";
            }
            saveString += "\n";
        }

        //LayerMap
        for (String key : avg.tCanvasDelta.layerMap.keySet()) {
            // The header is repeated for every entry; on load, repeated [layer] headers just keep
            // the same mode.
            saveString += "[layer]\n";
            // loadBeta splits at the first colon, so a parameter may contain ':' but a key may
            // not, and neither may contain a newline.
            saveString += key + ":" + avg.tCanvasDelta.layerMap.get(key).getParam() + "\n";
        }

        //Flag
        saveString += "[flag]\n";
        // All flags go on one line, each "name:value" followed by a tab. The order is whatever
        // HashMap iteration gives.
        for (String key : flags.local.keySet()) {
           saveString +=  key + ":" + flags.local.get(key) + "\t";
        }

        // Ends the flag line; split("\n") in loadBeta drops the resulting empty trailing piece.
        saveString += "\n";
        return saveString.getBytes();
    }

    /**
     * A header line switches the parse mode, and the lines after it are read according to that
     * mode. messageWindow, layerOrder, layerMap and local flags are cleared first. Script fields
     * are only overwritten for keys present in the text; keys that are missing keep their current
     * values.
     */
    void loadBeta(byte[] buf) {
        // The modes are boxed Integers, so they are compared through intValue(); == on Integer
        // objects compares references.
        Integer ModeId = 0;
        Integer ModeScript = 1;
        Integer ModeMessage = 2;
        Integer ModeImage = 3;
        Integer ModeOrder = 4;
        Integer ModeLayer = 5;
        Integer ModeFlag = 6;
        Map<String, Integer> map = new HashMap<>();
        map.put("[id]", ModeId);
        map.put("[script]", ModeScript);
        map.put("[message]", ModeMessage);
        map.put("[image]", ModeImage);
        map.put("[order]", ModeOrder);
        map.put("[layer]", ModeLayer);
        map.put("[flag]", ModeFlag);

        // Decodes with the platform default charset, matching saveBeta's getBytes().
        String[] lines = new String(buf).split("\n");
        // Before the first header, mode -1 matches no branch below, so any leading lines are
        // skipped.
        Integer mode = -1;
        int stackcount = 0;
        // The counters start at -1 so that the first matching header moves them to index 0.
        int imagecount = -1;
        int ordercount = -1;
        messageWindow = "";
        layerOrder.clear(); layerMap.clear();
        flags.local.clear();
        for (String line: lines) {
            // A line is a header when it starts with '['; it must equal one of the map keys
            // exactly, e.g. "[script]".
            if (line.charAt(0) == '[') { //ヘッダ
                mode = map.get(line);
                // Each [image] header moves to the next layer, so layer sections are filled in the
                // order they appear.
                if (mode.intValue() == ModeImage.intValue()) {
                    imagecount++;
                }
                if (mode.intValue() == ModeOrder.intValue()) {
                    ordercount++;
                }
            } else {
                // Lines in an [id] section are read but nothing is done with them.
                if (mode.intValue() == ModeId.intValue()) { //ID

                } else if (mode.intValue() == ModeScript.intValue()) {
                    // The line is split on the first colon only, so a value may contain ':'; a
                    // line with no colon becomes a two-element array with a null value.
                    String[] param = line.split(":", 2); //0=ヘッダ 1=中身
                    if (param.length == 1) {
                        String temp = param[0];
                        param = new String[2];
                        param[0] = temp;
                    } else if (param[1].equals("null")) {
                        param[1] = null;
                    }

                    if ("Status".equals(param[0])) {
                        script.status.setSaveString(param[1]);
                    } else if ("Stack".equals(param[0])) {
                        // Stack lines fill the slots in order, starting from slot 0 on every load;
                        // lines beyond the stack size are dropped.
                        if (stackcount < script.stack.length) {
                            // Updates the existing slot object in place rather than replacing it.
                            script.stack[stackcount++].setSaveString(param[1]);
                        }
                    } else if ("StackPointer".equals(param[0])) {
                        script.stackPointer = Integer.parseInt(param[1]);
                    } else if ("SaveTitle".equals(param[0])) {
                        script.savetitle = param[1];
                    } else if ("Message".equals(param[0])) {
                        // Reverses saveBeta's escaping: a backslash followed by n becomes a real
                        // newline again.
                        script.message = param[1]==null?null:param[1].replaceAll("\\\\n", "\n");
                    } else if ("MessageMode".equals(param[0])) {
                        script.messageMode = Integer.parseInt(param[1]);
                    } else if ("BGM".equals(param[0])) {
                        script.bgm = param[1];
                    } else if ("BGMCount".equals(param[0])) {
                        script.bgmcount = Integer.parseInt(param[1]);
                    } else if ("SE".equals(param[0])) {
                        script.se = param[1];
                    } else if ("SE1".equals(param[0])) {
                        script.se1 = param[1];
                    } else if ("SE2".equals(param[0])) {
                        script.se2 = param[1];
                    } else if ("SE3".equals(param[0])) {
                        script.se3 = param[1];
                    } else if ("SECount".equals(param[0])) {
                        script.secount = Integer.parseInt(param[1]);
                    } else if ("SECount1".equals(param[0])) {
                        script.secount1 = Integer.parseInt(param[1]);
                    } else if ("SECount2".equals(param[0])) {
                        script.secount2 = Integer.parseInt(param[1]);
                    } else if ("SECount3".equals(param[0])) {
                        script.secount3 = Integer.parseInt(param[1]);
                    } else if ("Voice".equals(param[0])) {
                        script.voice = param[1];
                    } else if ("Voice2".equals(param[0])) {
                        script.voice2 = param[1];
                    } else if ("AutoSave".equals(param[0])) {
                        // Any nonzero number gives true, matching the 1 or 0 that saveBeta writes.
                        script.autoSave = Integer.parseInt(param[1])!=0;
                    } else if ("FontSize".equals(param[0])) {
                        script.fontSize = Integer.parseInt(param[1]);
                    } else if ("FaceFileName".equals(param[0])) {
                        script.faceFileName = param[1];
                    } else if ("FaceX".equals(param[0])) {
                        script.faceX = Integer.parseInt(param[1]);
                    } else if ("FaceY".equals(param[0])) {
                        script.faceY = Integer.parseInt(param[1]);
                    } else if ("FrameImage".equals(param[0])) {
                        script.frameImage = Integer.parseInt(param[1]);
                    } else if ("Negative".equals(param[0])) {
						script.negative = Integer.parseInt(param[1])!=0;
					} else if ("CameraX".equals(param[0])) {
						script.cameraX = Integer.parseInt(param[1]);
					} else if ("CameraY".equals(param[0])) {
						script.cameraY = Integer.parseInt(param[1]);
					} else if ("CameraScale".equals(param[0])) {
						script.cameraScale = Float.parseFloat(param[1]);
					} else if ("CameraSV".equals(param[0])) {
						script.cameraSV = Integer.parseInt(param[1]);
					} else if ("CameraSH".equals(param[0])) {
						script.cameraSH = Integer.parseInt(param[1]);
					} else if ("CameraSVI".equals(param[0])) {
						script.cameraSVI = Integer.parseInt(param[1]);
					} else if ("CameraSHI".equals(param[0])) {
						script.cameraSHI = Integer.parseInt(param[1]);
					} else if ("CameraSTime".equals(param[0])) {
						script.cameraSTime = Integer.parseInt(param[1]);
					} else if ("CameraQV".equals(param[0])) {
						script.cameraQV = Integer.parseInt(param[1]);
					} else if ("CameraQH".equals(param[0])) {
						script.cameraQH = Integer.parseInt(param[1]);
					} else if ("CameraQI".equals(param[0])) {
						script.cameraQI = Integer.parseInt(param[1]);
					} else if ("CameraQTime".equals(param[0])) {
						script.cameraQTime = Integer.parseInt(param[1]);
					} else if ("Movie".equals(param[0]) && avg.tmovie2 != null) {
						avg.tmovie2.setSaveString(param[1]);
					}
                } else if (mode.intValue() == ModeMessage.intValue()) {
                    // The split removed the line breaks, so each one is added back to rebuild the
                    // block.
                    messageWindow += line + "\n";
                } else if (mode.intValue() == ModeImage.intValue() && imagecount < image.length) {
                    // Only param[0] and param[1] are used; a literal "null" value becomes null
                    // before being assigned.
                    String[] param = line.split(":"); //0=ヘッダ 1=中身
                    if (param[1].equals("null")) {
                        param[1] = null;
                    }

                    if ("FileName".equals(param[0])) {
                        image[imagecount].filename = param[1];
                    } else if ("Color".equals(param[0])) {
                        image[imagecount].color = Integer.parseInt(param[1]);
                    } else if ("Visible".equals(param[0])) {
                        image[imagecount].visible = Integer.parseInt(param[1])!=0;
                    } else if ("Center".equals(param[0])) {
                        image[imagecount].center = Integer.parseInt(param[1])!=0;
                    } else if ("X".equals(param[0])) {
                        image[imagecount].x = Integer.parseInt(param[1]);
                    } else if ("Y".equals(param[0])) {
                        image[imagecount].y = Integer.parseInt(param[1]);
                    } else if ("Priority".equals(param[0])) {
                        image[imagecount].priority = Integer.parseInt(param[1]);
                    } else if ("Alpha".equals(param[0])) {
                        image[imagecount].alpha = Integer.parseInt(param[1]);
                    } else if ("Scale".equals(param[0])) {
                        image[imagecount].scale = Float.parseFloat(param[1]);
                    } else if ("XCenter".equals(param[0])) {
                        image[imagecount].xcenter = Integer.parseInt(param[1]);
                    } else if ("YCenter".equals(param[0])) {
                        image[imagecount].ycenter = Integer.parseInt(param[1]);
                    }
                } else if (mode.intValue() == ModeOrder.intValue()) {
                    // The whole line is kept, including the "Keys:" prefix and the trailing comma.
                    layerOrder.add(line);
                } else if (mode.intValue() == ModeLayer.intValue()) {
                    String[] param = line.split(":", 2);
                    // Lines without a colon produce a single element and are skipped.
                    if (param.length == 2) {
                        layerMap.put(param[0], param[1]);
                    }
                } else if (mode.intValue() == ModeFlag.intValue()) {
                    // The trailing tab written by saveBeta leaves an empty last piece, which the
                    // length check skips.
                    String[] param = line.split("\t");
                    for (String aParam : param) {
                        if (aParam.length()>0) {
                            int index = aParam.indexOf(':');
                            // index > 0 requires a non-empty name. Only the first colon splits, so
                            // "f3:12" stores f3 as "12" and a value may itself contain colons.
                            if (index > 0) {
                                String fstr = aParam.substring(0, index);
                                String istr = aParam.substring(index+1);
                                flags.local.put(fstr, istr);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Flag values are stored as strings; numeric flags use keys built as "f" plus the number.
     */
    class Flags implements Cloneable {
        /**
         * The outer class reads and fills this map directly in saveBeta and loadBeta.
         */
        private Map<String, String> local;

        Flags() {
            local = new HashMap<>();
        }

        void initialize() {
            local.clear();
        }

        @Override
        public Flags clone() {
            try {
                Flags f = (Flags) super.clone();
                // The copy gets its own map, so flag changes in one do not show in the other;
                // String values can safely be shared.
                f.local = new HashMap<>(local);
                return f;
            } catch (CloneNotSupportedException e) {
                throw new InternalError(e.toString());
            }
        }

        // Getter
        int getLocalFlag(int no) {
            // Flag 5 maps to key "f5". An absent flag reads as 0; a stored value that is not a
            // decimal int makes parseInt throw NumberFormatException.
            String fstr = "f" + no;
            String value = getLocalFlag(fstr);
            return value!=null ? Integer.parseInt(value) : 0;
        }

        // Setter
        void setLocalFlag(int no, int value) {
            String fstr = "f" + no;
            // Stores the decimal text, so setLocalFlag(5, -2) puts "-2" under "f5".
            setLocalFlag(fstr, String.valueOf(value));
        }

        // Getter
        String getLocalFlag(String fstr) {
            // Returns null when the key is absent, which the int overload turns into 0.
            return local.containsKey(fstr) ? local.get(fstr) : null;
        }

        // Getter
        int getLocalFlagInt(String fstr) {
            // Like the numeric getter but with any key; an absent key gives 0 and a non-numeric
            // value throws NumberFormatException.
            return local.containsKey(fstr) ? Integer.parseInt(local.get(fstr)) : 0;
        }

        // Setter
        void setLocalFlag(String fstr, String value) {
            local.put(fstr, value);
        }

        String[] getLocalKeys() {
            // Returns a new array of the current keys, in HashMap iteration order.
            return local.keySet().toArray(new String[0]);
        }

        int getLocalFlagCount() {
            return local.size();
        }
    }

    /**
     * Holds the interpreter position, the call stack and the presentation settings that saveBeta
     * writes under [script].
     */
    class Script implements Cloneable {

        /**
         * The current execution position; copy carries over its name, name2 and counter.
         */
        private ScriptStatus status;
        /**
         * A fixed array of CallStackSize slots; stackPointer is the number of slots in use and
         * also the next index to fill.
         */
        private ScriptStatus[] stack;
        private int stackPointer;

        private String savetitle;
        private String message;
        private int messageMode;

        private String bgm;
        private int bgmcount;
        private String se;
        private String se1;
        private String se2;
        private String se3;
        private int secount;
        private int secount1;
        private int secount2;
        private int secount3;
        private String voice;
        private String voice2;

        private boolean autoSave;
        private int fontSize;
        private int fontSizeDefault;
        private String faceFileName;
        private int faceX;
        private int faceY;
        private int frameImage;
		private boolean negative;

		private int cameraX;
		private int cameraY;
		private float cameraScale;
		private	int cameraSV;
		private int cameraSH;
		private int cameraSVI;
		private int cameraSHI;
		private int cameraSTime;
		private int cameraQV;
		private int cameraQH;
		private int cameraQI;
		private int cameraQTime;

        /**
         * The slots are pre-filled so that loadBeta and clone always find an object in each one.
         * At this point fontSizeDefault is still 0, so initialize leaves fontSize at 0 until a
         * default is set.
         */
        Script() {
            status = new ScriptStatus();
            stack = new ScriptStatus[CallStackSize];
            for (int i = 0; i < stack.length; i++) {
                stack[i] = new ScriptStatus();
            }
            initialize();
        }

        /**
         * Resets the position, stack, message, face, frame, negative and camera state. bgm, se,
         * voice, messageMode, fontSizeDefault and the status name2 are left unchanged.
         */
        void initialize() {
            LogUtil.log("---- Script#initialize ----");
            status.name = null;
            status.counter = 0;
            savetitle = null;
            message = null;
            autoSave = true;
            stackPointer = 0;
            // Returns to whatever value was last passed to setFontSizeDefault.
            fontSize = fontSizeDefault;
            faceFileName = "clear";
            faceX = 0;
            faceY = 0;
            frameImage = 0;
			for (ScriptStatus aStack : stack) {
                aStack.name = null;
                aStack.counter = 0;
            }
			negative = false;
			cameraX = 0;
			cameraY = 0;
			cameraScale = 1f;
			cameraSV = 0;
			cameraSH = 0;
			cameraSVI = 0;
			cameraSHI = 0;
			// The shake and quake times reset to -1, while the other camera values reset to 0.
			cameraSTime = -1;
			cameraQV = 0;
			cameraQH = 0;
			cameraQI = 0;
			cameraQTime = -1;
        }

        @Override
        public Script clone() {
            try {
                // The shallow copy would share status and the stack array, so both are rebuilt
                // from new ScriptStatus objects.
                Script s = (Script) super.clone();
                s.status = copy(status);
                s.stack = new ScriptStatus[stack.length];
                for (int i = 0; i < stack.length; i++) {
                    s.stack[i] = copy(stack[i]);
                }
                return s;
            } catch (CloneNotSupportedException e) {
                throw new InternalError(e.toString());
            }
        }

        /**
         * Builds a new ScriptStatus carrying name, name2 and counter, so the copy's status and
         * slots are separate objects from the originals.
         */
        private ScriptStatus copy(ScriptStatus from) {
            ScriptStatus to = new ScriptStatus();
            to.name = from.name;
            to.name2 = from.name2;
            to.counter = from.counter;
            return to;
        }

        ScriptStatus getStatus() {
            return status;
        }

        /**
         * Stores the caller's object itself, replacing the slot's previous object, so later
         * changes to data show in the stack. stackPointer must be below the stack length, or the
         * array access throws.
         */
        void pushStack(ScriptStatus data) {
            LogUtil.log("---- Script#pushStack ----");
            LogUtil.log("stackPointer:" + stackPointer);
            LogUtil.log("data:" + data.name);
            LogUtil.log("data:" + data.counter);
            stack[stackPointer++] = data;
        }

        /**
         * stackPointer must be at least 1. The returned object stays in its slot until a later
         * push overwrites it.
         */
        ScriptStatus popStack() {
            LogUtil.log("---- Script#popStack ----");
            LogUtil.log("stackPointer:" + (stackPointer - 1));
            LogUtil.log("data:" + stack[stackPointer - 1].name);
            LogUtil.log("data:" + stack[stackPointer - 1].counter);
            return stack[--stackPointer];
        }

        /**
         * Returns the internal array itself, so changes to it affect this Script.
         */
        ScriptStatus[] getStack() {
            return stack;
        }

        int getStackPointer() {
            return stackPointer;
        }

        void setSaveTitle(String value) {
            savetitle = value;
        }

        String getSaveTitle() {
            return savetitle;
        }

        void setMessage(String value) {
            message = value;
        }

        String getMessage() {
            return message;
        }

        void setMessageMode(int mode) {
            messageMode = mode;
        }

        int getMessageMode() {
            return messageMode;
        }

        /**
         * The name and its count are always stored together; saveBeta writes them as BGM and
         * BGMCount.
         */
        void setBGM(String insBgm, int count) {
            bgm = insBgm;
            bgmcount = count;
        }

        String getBGM() {
            return bgm;
        }

        int getBGMCount() {
            return bgmcount;
        }

        void setSE(String insSe, int count) {
            se = insSe;
            secount = count;
        }

        /**
         * Tracks 0 to 3 select se to se3; any other track number changes nothing.
         */
        void setSE(int track, String value, int count) {
            switch (track) {
                case 0:
                    se = value;
                    secount = count;
                    break;
                case 1:
                    se1 = value;
                    secount1 = count;
                    break;
                case 2:
                    se2 = value;
                    secount2 = count;
                    break;
                case 3:
                    se3 = value;
                    secount3 = count;
                    break;
            }
        }

        String getSE() {
            return se;
        }

        /**
         * Any track outside 0 to 3 falls back to track 0.
         */
        String getSE(int track) {
            String tse;
            switch (track) {
                case 0:
                    tse = se;
                    break;
                case 1:
                    tse = se1;
                    break;
                case 2:
                    tse = se2;
                    break;
                case 3:
                    tse = se3;
                    break;
                default:
                    tse = se;
                    break;
            }
            return tse;
        }

        int getSECount() {
            return secount;
        }

        /**
         * Same track mapping as getSE(int), with the same fallback to track 0.
         */
        int getSECount(int track) {
            int tsecount;
            switch (track) {
                case 0:
                    tsecount = secount;
                    break;
                case 1:
                    tsecount = secount1;
                    break;
                case 2:
                    tsecount = secount2;
                    break;
                case 3:
                    tsecount = secount3;
                    break;
                default:
                    tsecount = secount;
                    break;
            }
            return tsecount;
        }

        void setVoice(String value) {
            voice = value;
        }

        String getVoice() {
            return voice;
        }

        void setVoice2(String value) {
            voice2 = value;
        }

        String getVoice2() {
            return voice2;
        }

        void setAutoSave(boolean flag) {
            autoSave = flag;
        }

        boolean getAutoSave() {
            return autoSave;
        }

        void setFontSize(int size) {
            fontSize = size;
        }

        int getFontSize() {
            return fontSize;
        }

        void setFontSizeDefault(int size) {
            fontSizeDefault = size;
        }

        void setFaceFileName(String value) {
            faceFileName = value;
        }

        String getFaceFileName() {
            return faceFileName;
        }

        void setFaceX(int value) {
            faceX = value;
        }

        int getFaceX() {
            return faceX;
        }

        void setFaceY(int value) {
            faceY = value;
        }

        int getFaceY() {
            return faceY;
        }

        void setFrameImage(int value) {
            frameImage = value;
        }

        int getFrameImageInt() {
            return frameImage;
        }

        /**
         * frameImage 0 selects the names "meswin" and "meswinname"; any other value n builds
         * paths, e.g. 2 gives "img/meswin2.img" and "img/meswinname2.img".
         */
        String[] getFrameImage() {
            String[] tImage = new String[2];
            if (frameImage == 0) {
                tImage[0] = "meswin";
                tImage[1] = "meswinname";
            } else {
                tImage[0] = "img/meswin" + frameImage + ".img";
                tImage[1] = "img/meswinname" + frameImage + ".img";
            }
            return tImage;
        }

        /**
         * Returns the same value as getFrameImageInt.
         */
        int getFrameType() {
            return frameImage;
        }

		void setNegative(boolean flag) {
			negative = flag;
		}

		boolean getNegative() {
			return negative;
		}

		void setCameraX(int value) {
			cameraX = value;
		}

		void setCameraY(int value) {
			cameraY = value;
		}

		void setCameraScale(float value) {
			cameraScale = value;
		}

		/**
		 * Sets all five shake values at once; setCameraSTime changes only the time.
		 */
		void setCameraShake(int sv, int sh, int svi, int shi, int sTime) {
			cameraSV = sv;
			cameraSH = sh;
			cameraSVI = svi;
			cameraSHI = shi;
			cameraSTime = sTime;
		}

		void setCameraSTime(int sTime) {
			cameraSTime = sTime;
		}

		int getCameraX() {
			return cameraX;
		}

		int getCameraY() {
			return cameraY;
		}

		float getCameraScale() {
			return cameraScale;
		}

		int getCameraSV() {
			return cameraSV;
		}

		int getCameraSH() {
			return cameraSH;
		}

		int getCameraSVI() {
			return cameraSVI;
		}

		int getCameraSHI() {
			return cameraSHI;
		}

		int getCameraSTime() {
			return cameraSTime;
		}

		/**
		 * Sets all four quake values at once; setCameraQTime changes only the time.
		 */
		void setCameraQuake(int qv, int qh, int qi, int qTime) {
			cameraQV = qv;
			cameraQH = qh;
			cameraQI = qi;
			cameraQTime = qTime;
		}

		void setCameraQTime(int qTime) {
			cameraQTime = qTime;
		}

		int getCameraQV() {
			return cameraQV;
		}

		int getCameraQH() {
			return cameraQH;
		}

		int getCameraQI() {
			return cameraQI;
		}

		int getCameraQTime() {
			return cameraQTime;
		}
	}

    /**
     * One layer's display state; a shallow clone is enough because every field is a primitive or a
     * String.
     */
    class Image implements Cloneable {
        private String filename;
        private int color;
        private boolean visible;
        private boolean center;
        private int x, y;
        private int priority;
        private int alpha;
        private float scale;
		private int xcenter;
		private int ycenter;

        /**
         * The priority starts as the value passed in, which LocalData sets to the layer index.
         */
        Image(int insPriority) {
            initialize(insPriority);
        }

        void initialize(int insPriority) {
            filename = null;
            color = 0;
            visible = false;
            center = false;
            x = y = 0;
            priority = insPriority;
            alpha = 0;
			scale = 1f;
			xcenter = ycenter = 0;
        }

        @Override
        public Image clone() {
            try {
                return (Image) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new InternalError(e.toString());
            }
        }

        void setFileName(String str) {
            filename = str;
        }

        String getFileName() {
            return filename;
        }

        void setColor(int value) {
            color = value;
        }

        int getColor() {
            return color;
        }

        void setVisible(boolean flag) {
            visible = flag;
        }

        boolean getVisible() {
            return visible;
        }

        void setCenter(boolean flag) {
            center = flag;
        }

        boolean getCenter() {
            return center;
        }

        void setXY(int ix, int iy) {
            x = ix;
            y = iy;
        }

        void setX(int value) {
            x = value;
        }

        void setY(int value) {
            y = value;
        }

        /**
         * Moves the layer by the given amounts relative to its current position.
         */
        void addXY(int ix, int iy) {
            x += ix;
            y += iy;
        }

        void addX(int value) {
            x += value;
        }

        void addY(int value) {
            y += value;
        }

        int getX() {
            return x;
        }

        int getY() {
            return y;
        }

        void setPriority(int value) {
            priority = value;
        }

        int getPriority() {
            return priority;
        }

        /**
         * Clamps to 0..255, so 300 stores 255 and -5 stores 0.
         */
        void setAlpha(int value) {
            if (value < 0) {
                alpha = 0;
            } else if (value > 255) {
                alpha = 255;
            } else {
                alpha = value;
            }
        }

        int getAlpha() {
            return alpha;
        }

		void setScale(float value) {
			scale = value;
		}

        float getScale() {
            return scale;
        }

		void setXcenter(int value) {
			xcenter = value;
		}

		void setYcenter(int value) {
			ycenter = value;
		}

		int getXcenter() {
			return xcenter;
		}

		int getYcenter() {
			return ycenter;
		}
    }
}
