/*
 * Hosts a full-screen image editor that decodes an input file off the UI thread, lets the user
 * crop, mask, draw, pixelate, add text and stickers on an EditorView, and hands either a written
 * result file or a cancel reason back through setResult. Each tool is a controller attached to the
 * EditorView; every edit is pushed onto the view's shared stack, which drives undo/redo and the
 * final export. This activity owns all the chrome (top bars, option row, dock, text input bar) and
 * swaps it between three states: normal editing, crop mode and text entry. Text is edited as a
 * draft TextOp previewed on the stage and only turned into a stack entry on commit.
 */
package com.elvozo.app.editor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvozo.app.R;
import com.elvozo.app.chat.net.AuthStore;
import com.elvozo.app.theme.AppTheme;

import java.io.File;
import java.util.List;

import kotlin.Unit;

/**
 * 原生图片编辑器：裁剪、隐私遮挡、画笔、马赛克、文字、贴纸，支持撤销/重做。
 *
 * <p>结果路径/尺寸或取消原因经 setResult 交回调用方。
 */
public final class ImageEditActivity extends Activity
        implements TransformController.Host, CropController.Host {
    /**
     * Intent keys are shared by the request and the result; the session id is echoed back in both
     * the OK and the cancel result so the caller can match them.
     */
    public static final String EXTRA_SESSION_ID = "editor_session_id";
    public static final String EXTRA_INPUT_PATH = "editor_input_path";
    public static final String EXTRA_SERVER_ORIGIN = "editor_server_origin";
    public static final String EXTRA_RESULT_PATH = "editor_result_path";
    public static final String EXTRA_RESULT_WIDTH = "editor_result_width";
    public static final String EXTRA_RESULT_HEIGHT = "editor_result_height";
    public static final String EXTRA_CANCEL_REASON = "editor_cancel_reason";

    /**
     * Cancel reasons placed under EXTRA_CANCEL_REASON: a user cancel (button or back) or a base
     * image that failed to decode.
     */
    public static final String REASON_USER = "user";
    public static final String REASON_DECODE_FAILED = "decode_failed";

    /**
     * Tool ids for activeTool; TOOL_NONE means no tool is attached and the option row is hidden.
     */
    private static final int TOOL_NONE = -1;
    private static final int TOOL_BRUSH = 0;
    private static final int TOOL_MOSAIC = 1;
    private static final int TOOL_TEXT = 2;
    private static final int TOOL_STICKER = 3;
    private static final int TOOL_CROP = 4;
    private static final int TOOL_PRIVACY = 5;

    /**
     * Three entries per array, one for each size chip; addSizeChips has only three labels, so
     * these arrays must not grow beyond three.
     */
    private static final float[] BRUSH_WIDTHS_DP = {4f, 8f, 14f};
    private static final float[] MOSAIC_WIDTHS_DP = {12f, 24f, 40f};
    /**
     * Text sizes as a fraction of the base image's shorter side, e.g. 0.09 of a 1080 px short side
     * gives 97.2 px.
     */
    private static final float[] TEXT_SIZE_RATIOS = {0.06f, 0.09f, 0.13f};

    private EditorView editorView;
    private LinearLayout topBar;
    private LinearLayout cropTopBar;
    private LinearLayout optionRow;
    private HorizontalScrollView optionScroll;
    private LinearLayout cropAspectRow;
    private LinearLayout dock;
    private LinearLayout textInputBar;
    private EditText textInput;
    /** 键盘打开时输入条上方的样式入口：模式切换 / 预设色 / 字号。 */
    private ImageView textStyleButton;
    private LinearLayout textStyleDotRow;
    private LinearLayout textSizeChipRow;
    /** 样式行的横向滚动容器。 */
    private HorizontalScrollView textStyleScroll;
    private TextView loadingText;
    private TextView cancelButton;
    private TextView doneButton;
    private ImageView undoButton;
    private ImageView redoButton;
    private ImageView cropUndoButton;
    private ImageView cropRedoButton;
    private ImageView inputConfirmButton;
    /**
     * Filled by buildDock in the order crop, privacy, brush, mosaic, text, sticker;
     * refreshDockHighlight relies on the same order.
     */
    private final TextView[] dockButtons = new TextView[6];

    private BrushController brush;
    private MosaicController mosaicTool;
    private TransformController textTransform;
    private TransformController stickerTransform;
    private TransformController privacyTransform;
    private CropController cropController;

    /**
     * Index into BrushController.COLORS that the option row highlights; it changes only when a
     * color dot is tapped.
     */
    private int brushColorIndex = 2;
    private int brushWidthIndex = 1;
    /**
     * Index into MOSAIC_WIDTHS_DP shown as selected in the mosaic option row.
     */
    private int mosaicWidthIndex = 1;
    /**
     * Color and size picked for the next new text draft; applyDraftColor and applyDraftSize update
     * them so later drafts start with the last choice.
     */
    private int textColorIndex = 0;
    private int textSizeIndex = 1;

    /** 当前打开的文字草稿（舞台上的预览），输入栏编辑/取消都靠它。 */
    private TextOp textDraft;
    /** 非 null = 正在编辑该已存在文字（不压栈，提交时原地更新 + LayerEditOp 可撤销）。 */
    private TextOp editingText;
    /** 隐私识别进行中。 */
    private boolean privacyRunning;

    /**
     * Only changed by selectTool, enterCropMode and onCropSessionEnd; several visibility decisions
     * read it.
     */
    private int activeTool = TOOL_NONE;
    /**
     * Falls back to 0 when the intent has no session id; it is only echoed back and passed to
     * ImageIo for the output file.
     */
    private long sessionId;
    private String inputPath;
    /**
     * Null or empty disables privacy recognition, which then only shows a failure toast.
     */
    private String serverOrigin;
    /** 导出进行中（后台线程与 UI 线程共用）。 */
    private volatile boolean exporting;
    /**
     * Kept so onDestroy can delete a partly or fully written file whose result was never
     * delivered.
     */
    private File pendingOutputFile;
    /**
     * Set only on a successful export, just before setResult, so onDestroy keeps that output file.
     */
    private boolean delivered;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The editorView must exist before the stack listener and the controllers are made, so
        // setContentView comes first; the base bitmap then loads on a worker thread while the
        // loading text shows.
        super.onCreate(savedInstanceState);
        // 状态栏/导航栏/根背景统一纯黑。
        getWindow().setStatusBarColor(0xFF000000);
        getWindow().setNavigationBarColor(0xFF000000);
        getWindow().getDecorView().setBackgroundColor(0xFF000000);
        sessionId = getIntent().getLongExtra(EXTRA_SESSION_ID, 0L);
        inputPath = getIntent().getStringExtra(EXTRA_INPUT_PATH);
        serverOrigin = getIntent().getStringExtra(EXTRA_SERVER_ORIGIN);
        setContentView(buildContentView());
        // 编辑栈变化时刷新撤销/重做按钮状态。
        editorView.getStack().setListener((canUndo, canRedo) -> refreshStackButtons());
        brush = new BrushController(editorView);
        mosaicTool = new MosaicController(editorView);
        textTransform = new TransformController(editorView, TransformController.Mode.TEXT, this);
        stickerTransform = new TransformController(editorView, TransformController.Mode.STICKER, this);
        privacyTransform = new TransformController(editorView, TransformController.Mode.PRIVACY, this);
        cropController = new CropController(editorView, this);
        new Thread(this::loadBase).start();
    }

    /**
     * Root column holds, from top: both top bars, the weighted stage, the option row, the crop
     * aspect row and the dock.
     */
    private View buildContentView() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // 根背景跟随主题 page 色。
        AppTheme.INSTANCE.bindBackgroundColor(root, () -> EditorPanels.palette().getPage());
        // 按系统栏与键盘的 inset 设置 padding，并消费 inset。
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            // Including the IME inset lets the bottom padding grow by the keyboard height, so the
            // stage shrinks and the text input bar pinned to its bottom stays above the keyboard;
            // consuming the insets keeps children from padding for them again.
            Insets bars = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return WindowInsets.CONSUMED;
        });
        buildTopBars(root);
        buildStage(root);
        // Must follow buildStage, because it reads the stage field that buildStage assigns.
        buildTextInputBar(stage);
        optionScroll = new HorizontalScrollView(this);
        optionScroll.setHorizontalScrollBarEnabled(false);
        optionRow = EditorPanels.horizontal(this);
        optionRow.setGravity(Gravity.CENTER_VERTICAL);
        optionRow.setPadding(EditorPanels.dp(this, 14), EditorPanels.dp(this, 8), EditorPanels.dp(this, 14), EditorPanels.dp(this, 8));
        optionScroll.addView(optionRow, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        optionScroll.setVisibility(View.GONE);
        root.addView(optionScroll, new LinearLayout.LayoutParams(-1, -2));
        buildCropAspectRow(root);
        buildDock(root);
        return root;
    }

    /**
     * Builds two bars that sit in the same slot; only one is visible at a time, switched by
     * enterCropMode and onCropSessionEnd.
     */
    private void buildTopBars(LinearLayout root) {
        // === 编辑态顶栏 ===
        topBar = EditorPanels.horizontal(this);
        AppTheme.INSTANCE.bindBackgroundColor(topBar, () -> EditorPanels.palette().getPanel());
        cancelButton = EditorPanels.textButton(this, getString(R.string.editor_cancel));
        AppTheme.INSTANCE.bindTextColor(cancelButton, () -> EditorPanels.palette().getText());
        cancelButton.setContentDescription(getString(R.string.editor_cancel));
        // Cancel is shared: during text entry it drops only the draft, otherwise it ends the whole
        // session.
        cancelButton.setOnClickListener(v -> {
            if (isTextInputActive()) cancelTextInput();
            else finishWithCancel(REASON_USER);
        });
        undoButton = EditorPanels.iconButton(this, R.drawable.ic_editor_undo, getString(R.string.editor_undo));
        // Normal-mode undo/redo just replay the stack and redraw; button enabled state follows via
        // the stack listener.
        undoButton.setOnClickListener(v -> { editorView.getStack().undo(editorView); editorView.invalidate(); });
        redoButton = EditorPanels.iconButton(this, R.drawable.ic_editor_redo, getString(R.string.editor_redo));
        redoButton.setOnClickListener(v -> { editorView.getStack().redo(editorView); editorView.invalidate(); });
        doneButton = EditorPanels.textButton(this, getString(R.string.editor_done));
        doneButton.setTextColor(0xFFFFFFFF);
        doneButton.setTypeface(null, Typeface.BOLD);
        doneButton.setBackground(EditorPanels.rounded(this, EditorPanels.palette().getPrimary(), 16));
        // Done is shared as well: it commits the text draft during text entry and starts the
        // export otherwise.
        doneButton.setOnClickListener(v -> {
            if (isTextInputActive()) commitTextInput();
            else exportDone();
        });
        // Extra check button shown only in text-entry mode, where showTextInput hides the Done
        // button.
        inputConfirmButton = EditorPanels.iconButton(this, R.drawable.ic_editor_check, getString(R.string.editor_done));
        inputConfirmButton.setOnClickListener(v -> commitTextInput());
        inputConfirmButton.setVisibility(View.GONE);
        topBar.addView(cancelButton, EditorPanels.wrapParams());
        topBar.addView(undoButton);
        topBar.addView(redoButton);
        topBar.addView(EditorPanels.spacer(this), new LinearLayout.LayoutParams(0, 1, 1f));
        topBar.addView(doneButton, EditorPanels.wrapParams());
        topBar.addView(inputConfirmButton);
        topBar.setPadding(0, 0, EditorPanels.dp(this, 10), 0);
        root.addView(topBar, new LinearLayout.LayoutParams(-1, EditorPanels.dp(this, 52)));

        // === 裁剪态顶栏（取消 / 撤销 / 重做 / 旋转90° / 确定）===
        cropTopBar = EditorPanels.horizontal(this);
        AppTheme.INSTANCE.bindBackgroundColor(cropTopBar, () -> EditorPanels.palette().getPanel());
        cropTopBar.setVisibility(View.GONE);
        ImageView cropCancel = EditorPanels.iconButton(this, R.drawable.ic_editor_close, getString(R.string.editor_cancel));
        cropCancel.setOnClickListener(v -> cropController.cancel());
        cropUndoButton = EditorPanels.iconButton(this, R.drawable.ic_editor_undo, getString(R.string.editor_undo));
        // After a crop-mode undo/redo the crop controller is resynced so its frame matches the
        // state the stack restored.
        cropUndoButton.setOnClickListener(v -> {
            editorView.getStack().undo(editorView);
            cropController.resyncAfterStackChange();
            editorView.invalidate();
        });
        cropRedoButton = EditorPanels.iconButton(this, R.drawable.ic_editor_redo, getString(R.string.editor_redo));
        cropRedoButton.setOnClickListener(v -> {
            editorView.getStack().redo(editorView);
            cropController.resyncAfterStackChange();
            editorView.invalidate();
        });
        ImageView rotationButton = EditorPanels.iconButton(this, R.drawable.ic_editor_rotate, getString(R.string.editor_rotate));
        rotationButton.setOnClickListener(v -> cropController.rotate90());
        // 确定按钮：主色圆角底，图标着色跟随主题 onPrimary。
        ImageView cropConfirm = EditorPanels.iconButton(this, R.drawable.ic_editor_check, getString(R.string.editor_confirm));
        cropConfirm.setPadding(0, EditorPanels.dp(this, 9), 0, EditorPanels.dp(this, 9));
        cropConfirm.setBackground(EditorPanels.rounded(this, EditorPanels.palette().getPrimary(), 16));
        // The tint is set inside a theme binding so it is re-applied whenever the theme palette
        // changes.
        AppTheme.INSTANCE.bind(cropConfirm, "image-tint", () -> {
            cropConfirm.setColorFilter(EditorPanels.palette().getOnPrimary());
            return Unit.INSTANCE;
        });
        cropConfirm.setOnClickListener(v -> cropController.confirm());
        cropTopBar.addView(cropCancel);
        cropTopBar.addView(cropUndoButton);
        cropTopBar.addView(cropRedoButton);
        cropTopBar.addView(EditorPanels.spacer(this), new LinearLayout.LayoutParams(0, 1, 1f));
        cropTopBar.addView(rotationButton);
        cropTopBar.addView(EditorPanels.spacer(this), new LinearLayout.LayoutParams(0, 1, 1f));
        cropTopBar.addView(cropConfirm);
        cropTopBar.setPadding(0, 0, EditorPanels.dp(this, 10), 0);
        root.addView(cropTopBar, new LinearLayout.LayoutParams(-1, EditorPanels.dp(this, 52)));
    }

    /**
     * Assigned in buildStage and read by buildTextInputBar, which adds the input bar on top of the
     * editor view.
     */
    private FrameLayout stage;

    private void buildStage(LinearLayout root) {
        stage = new FrameLayout(this);
        // The editor view fills the stage; the loading label is centered over it until loadBase
        // hides it.
        editorView = new EditorView(this);
        // 图片舞台纯黑背景
        editorView.setBackgroundColor(0xFF000000);
        stage.addView(editorView, new FrameLayout.LayoutParams(-1, -1));
        loadingText = new TextView(this);
        loadingText.setText(R.string.editor_loading);
        AppTheme.INSTANCE.bindTextColor(loadingText, () -> EditorPanels.palette().getMuted());
        loadingText.setTextSize(15f);
        loadingText.setGravity(Gravity.CENTER);
        stage.addView(loadingText, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        root.addView(stage, new LinearLayout.LayoutParams(-1, 0, 1f));
    }

    /**
     * 文字输入栏：底部输入条，上方一行样式入口——「Aa」循环切换样式、圆点调颜色、
     * 末端字号。样式直接作用到舞台上的草稿预览。
     */
    private void buildTextInputBar(FrameLayout stage) {
        // Clickable so taps on the bar are not passed through to the editor view below it in the
        // FrameLayout.
        textInputBar = new LinearLayout(this);
        textInputBar.setOrientation(LinearLayout.VERTICAL);
        textInputBar.setBackgroundColor(Color.TRANSPARENT);
        textInputBar.setClickable(true);
        textInputBar.setPadding(0, 0, 0, EditorPanels.dp(this, 8));
        textInputBar.setVisibility(View.GONE);
        LinearLayout styleRow = EditorPanels.horizontal(this);
        styleRow.setGravity(Gravity.CENTER_VERTICAL);
        styleRow.setPadding(EditorPanels.dp(this, 14), 0, EditorPanels.dp(this, 10), 0);
        textStyleButton = EditorPanels.iconButton(this, R.drawable.ic_text_style_normal,
                getString(R.string.editor_style_normal));
        textStyleButton.setOnClickListener(v -> cycleDraftMode());
        styleRow.addView(textStyleButton);
        textStyleDotRow = EditorPanels.horizontal(this);
        textStyleDotRow.setGravity(Gravity.CENTER_VERTICAL);
        styleRow.addView(textStyleDotRow, new LinearLayout.LayoutParams(-2, -1));
        // 字号三档。
        textSizeChipRow = EditorPanels.horizontal(this);
        textSizeChipRow.setGravity(Gravity.CENTER_VERTICAL);
        styleRow.addView(textSizeChipRow, new LinearLayout.LayoutParams(-2, -1));
        // Scroll wraps the whole style row so a wide row scrolls instead of squeezing the input
        // below it.
        textStyleScroll = new HorizontalScrollView(this); // 行内横滚，样式多了不挤压输入框
        textStyleScroll.setHorizontalScrollBarEnabled(false);
        textStyleScroll.addView(styleRow, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textInputBar.addView(textStyleScroll, new LinearLayout.LayoutParams(-1, EditorPanels.dp(this, 44)));
        LinearLayout inputGroup = EditorPanels.horizontal(this);
        inputGroup.setGravity(Gravity.CENTER_VERTICAL);
        inputGroup.setPadding(EditorPanels.dp(this, 14), 0, EditorPanels.dp(this, 10), 0);
        // The EditText is kept only to receive keyboard input; its text, hint and cursor are
        // hidden and its height is 1 dp.
        textInput = new EditText(this);
        // EditText 透明——草稿文字画在图片舞台上由 EditorView 统一渲染
        textInput.setTextColor(0x00000000);
        textInput.setHintTextColor(0x00000000);
        textInput.setCursorVisible(false);
        textInput.setHint(R.string.editor_text_hint);
        textInput.setTextSize(16f);
        textInput.setBackgroundColor(Color.TRANSPARENT);
        textInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        textInput.setMaxLines(3);
        textInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Every edit copies the text into the draft with its current colors and mode, so the
            // on-stage preview follows typing.
            public void afterTextChanged(Editable s) {
                if (textDraft == null) return;
                textDraft.setContent(s.toString(), textDraft.textColor, textDraft.bgColor, textDraft.textStyleMode());
                editorView.invalidate();
            }
        });
        textInput.setOnEditorActionListener((v, actionId, event) -> {
            // The IME Done action commits the draft the same way as the check button.
            if (actionId == EditorInfo.IME_ACTION_DONE) { commitTextInput(); return true; }
            return false;
        });
        inputGroup.addView(textInput, new LinearLayout.LayoutParams(-1, EditorPanels.dp(this, 1)));
        textInputBar.addView(inputGroup, new LinearLayout.LayoutParams(-1, -2));
        // 输入条上下边变化（键盘弹/收）时重新定位草稿。
        textInputBar.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // Repositions only when the bar's top or bottom moved, i.e. when the keyboard opening
            // or closing resized the stage.
            if ((t != ot || b != ob) && textDraft != null) positionTextDraft();
        });
        stage.addView(textInputBar, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
    }

    /** 在文字样式间循环切换，并刷新样式按钮与色点。 */
    private void cycleDraftMode() {
        // Steps to the next TextStyleMode in declaration order, wrapping from the last back to the
        // first.
        if (textDraft == null) return;
        TextOp.TextStyleMode[] modes = TextOp.TextStyleMode.values();
        TextOp.TextStyleMode next = modes[(textDraft.textStyleMode().ordinal() + 1) % modes.length];
        // When leaving BG_BOLD the background resets to 0x66000000; entering BG_BOLD or moving
        // between other modes keeps the draft's current bgColor.
        int bgColor = textDraft.textStyleMode() == TextOp.TextStyleMode.BG_BOLD && next != TextOp.TextStyleMode.BG_BOLD
                ? 0x66000000 : textDraft.bgColor;
        textDraft.setContent(textDraft.text, textDraft.textColor, bgColor, next);
        // Dots are rebuilt because the selected dot depends on the mode: bgColor in BG_BOLD,
        // textColor otherwise.
        refreshTextStyleButton();
        rebuildTextStyleDots();
        editorView.invalidate();
    }

    /** 按当前模式刷新「Aa」按钮的图标/无障碍文案（循环切换的视觉反馈）。 */
    private void refreshTextStyleButton() {
        if (textStyleButton == null || textDraft == null) return;
        int icon;
        int desc;
        switch (textDraft.textStyleMode()) {
            case BOLD:
                icon = R.drawable.ic_text_style_bold; desc = R.string.editor_style_bold; break;
            case BG_BOLD:
                icon = R.drawable.ic_text_style_bg; desc = R.string.editor_style_bg; break;
            default:
                icon = R.drawable.ic_text_style_normal; desc = R.string.editor_style_normal; break;
        }
        textStyleButton.setImageResource(icon);
        textStyleButton.setContentDescription(getString(desc));
    }

    /** 重排预设色圆点；底色模式下选中态按 bgColor，否则按 textColor。 */
    private void rebuildTextStyleDots() {
        if (textStyleDotRow == null) return;
        if (textDraft == null) return;
        // 视觉"当前被选中"的颜色：底色模式下是 bgColor，否则 textColor
        int currentColor = textDraft.textStyleMode() == TextOp.TextStyleMode.BG_BOLD
                ? textDraft.bgColor : textDraft.textColor;
        int selectedIdx = matchColorIndex(currentColor);
        // The whole row is recreated on every call; each dot's click handler captures its own
        // preset index.
        textStyleDotRow.removeAllViews();
        for (int ci = 0; ci < EditorPanels.TEXT_COLORS.length; ci++) {
            View d = EditorPanels.paletteDot(this, EditorPanels.TEXT_COLORS[ci], ci == selectedIdx);
            final int finalCi = ci;
            d.setOnClickListener(v -> applyDraftColor(EditorPanels.TEXT_COLORS[finalCi]));
            textStyleDotRow.addView(d);
        }
    }

    /** 把预设色应用到草稿：底色模式改 bgColor（alpha 固定 0x66），否则改 textColor。 */
    private void applyDraftColor(int color) {
        if (textDraft == null) return;
        // In BG_BOLD only the background changes and textColorIndex is left as is, so a background
        // pick does not change the text color of later drafts.
        if (textDraft.textStyleMode() == TextOp.TextStyleMode.BG_BOLD) {
            // 底色取 RGB，alpha 固定 0x66
            textDraft.setContent(textDraft.text, textDraft.textColor, 0x66000000 | (color & 0x00FFFFFF),
                    textDraft.textStyleMode());
        } else {
            textDraft.setContent(textDraft.text, color, textDraft.bgColor, textDraft.textStyleMode());
            // A color outside the presets (-1) is stored as index 0.
            textColorIndex = Math.max(0, matchColorIndex(color));
        }
        rebuildTextStyleDots();
        editorView.invalidate();
    }

    /** 字号三档 chips（small/medium/large）；选中档由当前 sizePx 按各档像素值反推（误差 6% 以内）。 */
    private void rebuildTextStyleSizes() {
        if (textSizeChipRow == null) return;
        if (textDraft == null) return;
        // Stays -1 when there is no base or no size fits, and then no chip is shown as selected.
        int selectedIdx = -1;
        if (editorView.hasBase()) {
            float shortSide = Math.min(editorView.base().getWidth(), editorView.base().getHeight());
            for (int i = 0; i < TEXT_SIZE_RATIOS.length; i++) {
                float candidate = shortSide * TEXT_SIZE_RATIOS[i];
                // Example: short side 1080 with ratio 0.09 gives 97.2 px; any sizePx within 5.832
                // px of that selects the middle chip. The first matching size wins.
                if (Math.abs(textDraft.sizePx - candidate) <= candidate * 0.06f) {
                    selectedIdx = i;
                    break;
                }
            }
        }
        int[] labelRes = {R.string.editor_size_small, R.string.editor_size_medium, R.string.editor_size_large};
        textSizeChipRow.removeAllViews();
        // The count of three must match both labelRes and TEXT_SIZE_RATIOS.
        for (int si = 0; si < 3; si++) {
            TextView chip = EditorPanels.chip(this, getString(labelRes[si]), si == selectedIdx);
            chip.setTextSize(12f);
            chip.setPadding(EditorPanels.dp(this, 4), EditorPanels.dp(this, 5), EditorPanels.dp(this, 4), EditorPanels.dp(this, 5));
            final int finalSi = si;
            chip.setOnClickListener(v -> applyDraftSize(finalSi));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.leftMargin = EditorPanels.dp(this, 4);
            textSizeChipRow.addView(chip, lp);
        }
    }

    /** 档位 → TextOp.sizePx，按底图短边换算。 */
    private void applyDraftSize(int sizeIdx) {
        // Needs the base because sizes are derived from its short side.
        if (textDraft == null || !editorView.hasBase()) return;
        float shortSide = Math.min(editorView.base().getWidth(), editorView.base().getHeight());
        // Remembered so the next new draft starts at this size.
        textSizeIndex = sizeIdx;
        // Example: index 2 with short side 1080 sets sizePx to 140.4.
        textDraft.setScaleValue(textSizeFor(sizeIdx, shortSide));
        rebuildTextStyleSizes();
        editorView.invalidate();
    }

    /** 按 RGB 找到预设色索引（-1 = 不在预设色）。 */
    private static int matchColorIndex(int color) {
        // Compares RGB only and returns the first preset that matches.
        for (int ci = 0; ci < EditorPanels.TEXT_COLORS.length; ci++) {
            if ((EditorPanels.TEXT_COLORS[ci] & 0xFFFFFF) == (color & 0xFFFFFF)) return ci;
        }
        return -1;
    }

    private void buildCropAspectRow(LinearLayout root) {
        cropAspectRow = EditorPanels.horizontal(this);
        cropAspectRow.setGravity(Gravity.CENTER);
        // 比例行背景跟随主题 panel 色
        AppTheme.INSTANCE.bindBackgroundColor(cropAspectRow, () -> EditorPanels.palette().getPanel());
        cropAspectRow.setVisibility(View.GONE);
        String[] labels = {getString(R.string.editor_aspect_free), "1:1", "16:9", "4:3", "9:16"};
        // A null aspect means free cropping; the other entries are width divided by height, e.g.
        // 16:9 ≈ 1.778.
        Float[] aspects = {null, 1f, 16f / 9f, 4f / 3f, 9f / 16f};
        for (int i = 0; i < labels.length; i++) {
            final int idx = i;
            // Chip 0 (free) starts highlighted; the controller's own starting aspect is not set
            // here.
            TextView chip = EditorPanels.chip(this, labels[i], i == 0);
            chip.setOnClickListener(v -> {
                cropController.setAspect(aspects[idx]);
                refreshAspectChips(idx);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.leftMargin = EditorPanels.dp(this, 8);
            cropAspectRow.addView(chip, lp);
        }
        root.addView(cropAspectRow, new LinearLayout.LayoutParams(-1, EditorPanels.dp(this, 46)));
    }

    /**
     * Re-binds the theme text color on each call so the selected chip keeps white text and the
     * others muted after a theme change.
     */
    private void refreshAspectChips(int selectedIdx) {
        for (int i = 0; i < cropAspectRow.getChildCount(); i++) {
            View child = cropAspectRow.getChildAt(i);
            if (child instanceof TextView) {
                TextView t = (TextView) child;
                final boolean selected = i == selectedIdx;
                AppTheme.INSTANCE.bindTextColor(t,
                        () -> selected ? 0xFFFFFFFF : EditorPanels.palette().getMuted());
                t.setBackground(EditorPanels.rounded(this,
                        selected ? EditorPanels.palette().getPrimary() : EditorPanels.palette().getField(), 15));
            }
        }
    }

    private void buildDock(LinearLayout root) {
        dock = EditorPanels.horizontal(this);
        dock.setGravity(Gravity.CENTER);
        // dock 背景跟随主题 panel 色
        AppTheme.INSTANCE.bindBackgroundColor(dock, () -> EditorPanels.palette().getPanel());
        int[] labels = {R.string.editor_tool_crop, R.string.editor_tool_privacy, R.string.editor_tool_brush,
                R.string.editor_tool_mosaic, R.string.editor_tool_text, R.string.editor_tool_sticker};
        int[] tools = {TOOL_CROP, TOOL_PRIVACY, TOOL_BRUSH, TOOL_MOSAIC, TOOL_TEXT, TOOL_STICKER};
        // Six equal-weight buttons; each click goes through selectTool, which ignores taps until
        // the base has loaded.
        for (int i = 0; i < 6; i++) {
            final int tool = tools[i];
            TextView button = EditorPanels.textButton(this, getString(labels[i]));
            button.setTextSize(14f);
            button.setPadding(EditorPanels.dp(this, 4), 0, EditorPanels.dp(this, 4), 0);
            button.setOnClickListener(v -> selectTool(tool));
            dockButtons[i] = button;
            dock.addView(button, new LinearLayout.LayoutParams(0, -1, 1f));
        }
        root.addView(dock, new LinearLayout.LayoutParams(-1, EditorPanels.dp(this, 54)));
    }

    // ---- 工具切换 ----

    private void selectTool(int tool) {
        // Taps before the base bitmap has loaded are ignored.
        if (!editorView.hasBase()) return;
        // Crop does not use the shared option row or dock and is handled by its own mode.
        if (tool == TOOL_CROP) {
            enterCropMode();
            return;
        }
        activeTool = tool;
        switch (tool) {
            case TOOL_MOSAIC: editorView.setTool(mosaicTool); break;
            case TOOL_TEXT: editorView.setTool(textTransform); break;
            case TOOL_STICKER: editorView.setTool(stickerTransform); break;
            case TOOL_PRIVACY: editorView.setTool(privacyTransform); break;
            case TOOL_BRUSH:
                editorView.setTool(brush); break;
            // Reached only by TOOL_NONE here, which detaches any tool from the view.
            default: editorView.setTool(null); break;
        }
        refreshDockHighlight();
        rebuildOptionRow();
        // Text opens the input bar right away and privacy starts recognition right away; the other
        // tools just wait for touches on the stage.
        if (tool == TOOL_TEXT) showTextInput(null);
        if (tool == TOOL_PRIVACY) recognizePrivacy();
    }

    /**
     * Swaps the normal chrome for the crop bars and drops text and sticker selection so no layer
     * handles show during cropping; zoom is reset first so the crop works on the unzoomed view.
     */
    private void enterCropMode() {
        activeTool = TOOL_CROP;
        editorView.resetZoom();
        if (textTransform.selected() != null) textTransform.select(null);
        if (stickerTransform.selected() != null) stickerTransform.select(null);
        topBar.setVisibility(View.GONE);
        optionScroll.setVisibility(View.GONE);
        dock.setVisibility(View.GONE);
        cropTopBar.setVisibility(View.VISIBLE);
        cropAspectRow.setVisibility(View.VISIBLE);
        refreshDockHighlight();
        cropController.begin();
        editorView.setTool(cropController);
    }

    // ---- CropController.Host ----

    @Override
    public void onCropSessionEnd() {
        // Restores the normal chrome and detaches the tool; undo/redo buttons are refreshed
        // because the crop session may have changed the stack.
        topBar.setVisibility(View.VISIBLE);
        cropTopBar.setVisibility(View.GONE);
        cropAspectRow.setVisibility(View.GONE);
        dock.setVisibility(View.VISIBLE);
        activeTool = TOOL_NONE;
        editorView.setTool(null);
        refreshDockHighlight();
        refreshStackButtons();
    }

    /**
     * Index i must refer to the same tool as in buildDock; theme bindings are re-created so the
     * accent color follows theme changes.
     */
    private void refreshDockHighlight() {
        int[] tools = {TOOL_CROP, TOOL_PRIVACY, TOOL_BRUSH, TOOL_MOSAIC, TOOL_TEXT, TOOL_STICKER};
        for (int i = 0; i < dockButtons.length; i++) {
            final boolean active = tools[i] == activeTool;
            AppTheme.INSTANCE.bindTextColor(dockButtons[i],
                    () -> active ? EditorPanels.palette().getAccent() : EditorPanels.palette().getText());
            dockButtons[i].setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    /**
     * Rebuilt from scratch on every change; chip and dot handlers call it again so their selected
     * state redraws.
     */
    private void rebuildOptionRow() {
        optionRow.removeAllViews();
        switch (activeTool) {
            case TOOL_BRUSH:
                for (int ci = 0; ci < BrushController.COLORS.length; ci++) {
                    View dot = EditorPanels.colorDot(this, BrushController.COLORS[ci], ci == brushColorIndex);
                    final int index = ci;
                    dot.setOnClickListener(v -> {
                        brushColorIndex = index;
                        brush.setColor(BrushController.COLORS[index]);
                        rebuildOptionRow();
                    });
                    optionRow.addView(dot);
                }
                optionRow.addView(EditorPanels.spacer(this), new LinearLayout.LayoutParams(0, 1, 1f));
                addSizeChips(BRUSH_WIDTHS_DP, brushWidthIndex, index -> {
                    brushWidthIndex = index;
                    brush.setWidthDp(BRUSH_WIDTHS_DP[index]);
                    rebuildOptionRow();
                });
                break;
            case TOOL_MOSAIC:
                addSizeChips(MOSAIC_WIDTHS_DP, mosaicWidthIndex, index -> {
                    mosaicWidthIndex = index;
                    mosaicTool.setWidthDp(MOSAIC_WIDTHS_DP[index]);
                    rebuildOptionRow();
                });
                break;
            case TOOL_TEXT:
                rebuildTextOptionRow();
                break;
            case TOOL_STICKER:
                rebuildStickerOptionRow();
                break;
            case TOOL_PRIVACY:
                rebuildPrivacyOptionRow();
                break;
            default:
                break;
        }
        // The row is shown for any active tool, even when it adds no views.
        optionScroll.setVisibility(activeTool == TOOL_NONE ? View.GONE : View.VISIBLE);
    }

    /**
     * Add-text chip on the left, spacer, then the delete chip pushed to the right.
     */
    private void rebuildTextOptionRow() {
        TextView addText = EditorPanels.chip(this, getString(R.string.editor_add_text), false);
        addText.setOnClickListener(v -> showTextInput(null));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.rightMargin = EditorPanels.dp(this, 14);
        optionRow.addView(addText, lp);
        optionRow.addView(EditorPanels.spacer(this), new LinearLayout.LayoutParams(0, 1, 1f));
        appendDeleteSelectedChip(textTransform);
    }

    private void rebuildStickerOptionRow() {
        int tile = EditorPanels.dp(this, 48);
        // One tappable tile per sticker resource, each adding that sticker at the base center.
        for (final int resId : ImageIo.STICKER_RES) {
            ImageView sticker = new ImageView(this);
            sticker.setImageResource(resId);
            sticker.setScaleType(ImageView.ScaleType.FIT_CENTER);
            sticker.setPadding(EditorPanels.dp(this, 3), EditorPanels.dp(this, 3), EditorPanels.dp(this, 3), EditorPanels.dp(this, 3));
            sticker.setOnClickListener(v -> addSticker(resId));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(tile, tile);
            lp.rightMargin = EditorPanels.dp(this, 8);
            optionRow.addView(sticker, lp);
        }
        appendDeleteSelectedChip(stickerTransform);
    }

    private void appendDeleteSelectedChip(TransformController controller) {
        // The delete chip is drawn as selected while the controller has a selection, and is
        // rebuilt via onSelectionChanged when that changes.
        TextView delete = EditorPanels.chip(this, getString(R.string.editor_delete_selected), controller.selected() != null);
        delete.setOnClickListener(v -> controller.deleteSelected());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.leftMargin = EditorPanels.dp(this, 12);
        optionRow.addView(delete, lp);
    }

    // ---- 隐私遮挡：服务端识别候选 → PrivacyOp 图层落子 ----
    private void rebuildPrivacyOptionRow() {
        // While recognition runs the chip shows a running label, is dimmed to 50% and is not
        // clickable, which blocks a second request.
        TextView redo = EditorPanels.chip(this,
                getString(privacyRunning ? R.string.editor_privacy_running : R.string.editor_privacy_redo), false);
        redo.setOnClickListener(v -> recognizePrivacy());
        redo.setAlpha(privacyRunning ? 0.5f : 1f);
        redo.setClickable(!privacyRunning);
        optionRow.addView(redo);
        appendDeleteSelectedChip(privacyTransform);
    }

    /** 把底图交服务端识别隐私区域。 */
    private void recognizePrivacy() {
        // One request at a time, and only once the base is loaded.
        if (privacyRunning || !editorView.hasBase()) return;
        if (serverOrigin == null || serverOrigin.isEmpty()) {
            Toast.makeText(this, R.string.editor_privacy_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // The flag is set and the row rebuilt before the request so the chip shows the running
        // state at once.
        privacyRunning = true;
        rebuildOptionRow();
        // 登录令牌每次识别时现取
        String token = AuthStore.INSTANCE.token();
        PrivacyRecognizer.recognize(editorView.base(), serverOrigin, token,
                new PrivacyRecognizer.Callback() {
                    @Override
                    public void onDone(List<PrivacyRecognizer.Candidate> candidates) {
                        // The flag is cleared before the lifecycle check, so it is reset even if
                        // the activity is finishing.
                        privacyRunning = false;
                        if (isFinishing() || isDestroyed()) return;
                        applyPrivacyCandidates(candidates);
                    }

                    @Override
                    public void onError(String message) {
                        privacyRunning = false;
                        if (isFinishing() || isDestroyed()) return;
                        rebuildOptionRow();
                        // The error text is checked for a fixed login marker to choose between a
                        // login-required and a general failure message.
                        boolean loginExpired = message != null && message.contains("需要登录");
                        Toast.makeText(ImageEditActivity.this,
                                loginExpired ? R.string.editor_privacy_need_login : R.string.editor_privacy_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Turns recognized regions into one PrivacyOp per accepted candidate, each pushed separately
     * so each box can be undone on its own.
     */
    private void applyPrivacyCandidates(List<PrivacyRecognizer.Candidate> candidates) {
        rebuildOptionRow();
        if (candidates == null || candidates.isEmpty()) {
            Toast.makeText(this, R.string.editor_privacy_none, Toast.LENGTH_SHORT).show();
            return;
        }
        Bitmap base = editorView.base();
        int width = base.getWidth();
        int height = base.getHeight();
        int applied = 0;
        PrivacyOp last = null;
        for (PrivacyRecognizer.Candidate candidate : candidates) {
            // 只自动遮挡 address / store-number 且 confidence ≥ 0.72 的候选
            if (!"address".equals(candidate.kind) && !"store-number".equals(candidate.kind)) continue;
            if (candidate.confidence < 0.72f) continue;
            // Candidate values are fractions of the base size. Example: x 0.1, width 0.5, y 0.2,
            // height 0.001 gives safeH 0.002, padX 0.006, x 0.094, w 0.512, y 0.1995; on a
            // 1000×2000 base the box is (94, 399, 606, 403).
            float safeH = Math.max(0.002f, candidate.height);
            // Horizontal padding is 1.2% of the box width but no more than 0.006 of the image
            // width on each side.
            float padX = Math.min(0.006f, candidate.width * 0.012f);
            float x = Math.max(0f, candidate.x - padX);
            // Width is cut so the box never goes past the right edge.
            float w = Math.min(1f - x, candidate.width + padX * 2f);
            // The box keeps its vertical center but is clamped to lie fully inside the image.
            float y = Math.max(0f, Math.min(1f - safeH, candidate.y + candidate.height / 2f - safeH / 2f));
            RectF r = new RectF(x * width, y * height,
                    (x + w) * width, (y + safeH) * height);
            // The fill color is sampled from the base inside the box.
            last = new PrivacyOp(r.centerX(), r.centerY(), r.width(), r.height(),
                    PrivacyOp.samplePaperColor(base, r));
            editorView.getStack().push(last);
            applied++;
        }
        // Candidates existed but none passed the kind and confidence filters.
        if (last == null) {
            Toast.makeText(this, R.string.editor_privacy_none, Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the last added box is selected so it can be moved or deleted right away.
        privacyTransform.select(last);
        editorView.invalidate();
        Toast.makeText(this, getString(R.string.editor_privacy_done, applied), Toast.LENGTH_SHORT).show();
    }

    private interface SizeSelectListener { void onSelected(int index); }

    /**
     * Adds one chip per width; labels hold three entries, so widthsDp must not be longer than
     * three.
     */
    private void addSizeChips(float[] widthsDp, int selectedIndex, SizeSelectListener listener) {
        int[] labels = {R.string.editor_size_thin, R.string.editor_size_medium, R.string.editor_size_thick};
        for (int i = 0; i < widthsDp.length; i++) {
            final int index = i;
            TextView chip = EditorPanels.chip(this, getString(labels[i]), i == selectedIndex);
            chip.setOnClickListener(v -> listener.onSelected(index));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.leftMargin = EditorPanels.dp(this, 8);
            optionRow.addView(chip, lp);
        }
    }

    // ---- TransformController.Host ----

    @Override
    public void onSelectionChanged(LayerOp selected) {
        // Only these tools show a delete chip whose highlight depends on the selection.
        if (activeTool == TOOL_TEXT || activeTool == TOOL_STICKER || activeTool == TOOL_PRIVACY) rebuildOptionRow();
    }

    /**
     * 请求编辑已有文字：打开输入条并进入「编辑」模式（预填文字与样式，提交整体改写、空值=删除）。
     * 输入条已开时不重入。
     */
    @Override
    public void onRequestEditText(TextOp target) {
        // Ignores the request while the input bar is already open, so an ongoing draft is not
        // replaced.
        if (textInputBar != null && textInputBar.getVisibility() == View.VISIBLE) return;
        showTextInput(target);
    }

    @Override
    public boolean isTextInputActive() {
        return textInputBar != null && textInputBar.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onLayerDragChanged(boolean dragging) {
        if (dragging) {
            topBar.setVisibility(View.INVISIBLE);
            optionScroll.setVisibility(View.INVISIBLE);
            dock.setVisibility(View.INVISIBLE);
        } else {
            // On release the chrome is restored to what the current state shows: crop bars only in
            // crop mode, no dock or option row during text entry, no option row without a tool.
            boolean inCrop = cropController != null && cropController.isActive();
            boolean inInput = isTextInputActive();
            topBar.setVisibility(inCrop ? View.GONE : View.VISIBLE);
            optionScroll.setVisibility(inCrop || inInput || activeTool == TOOL_NONE ? View.GONE : View.VISIBLE);
            dock.setVisibility(inCrop || inInput ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * 把草稿文字摆到舞台可见区（输入条以上）正中，映射回底图坐标；
     * 纵向按字号留边 clamp，避免飞出底图。
     */
    private void positionTextDraft() {
        if (textDraft == null || !editorView.hasBase() || textInputBar == null) return;
        // Center of the part of the view above the input bar. Example: view height 1600 and bar
        // height 600 give y 500, which is then mapped into base coordinates.
        float visibleCenterY = (editorView.getHeight() - textInputBar.getHeight()) / 2f;
        float[] p = editorView.screenToBase(editorView.getWidth() / 2f, visibleCenterY);
        // Vertical margin is 60% of the text size, e.g. 58.32 px for 97.2 px text; cy is kept
        // between that margin and base height minus it, while cx is not clamped.
        float margin = textDraft.sizePx * 0.6f;
        textDraft.cx = p[0];
        textDraft.cy = Math.max(margin, Math.min(editorView.base().getHeight() - margin, p[1]));
        editorView.invalidate();
    }

    private void showTextInput(TextOp existing) {
        if (!editorView.hasBase()) return;
        // A non-null existing switches commit into edit mode; null creates a new layer on commit.
        editingText = existing;
        // Text selection is dropped while the draft is open so no transform handles show over the
        // preview.
        if (textTransform.selected() != null) textTransform.select(null); // 草稿期间取消选中
        optionScroll.setVisibility(View.GONE);
        dock.setVisibility(View.GONE);
        undoButton.setVisibility(View.VISIBLE);
        redoButton.setVisibility(View.VISIBLE);
        refreshStackButtons();
        doneButton.setVisibility(View.GONE);       // 输入态用 IME 的"完成"/✓ 提交
        inputConfirmButton.setVisibility(View.VISIBLE);
        textInputBar.setVisibility(View.VISIBLE);
        Bitmap base = editorView.base();
        if (existing == null) {
            // 新建草稿，摆到可见区正中，同时作为预览显示在舞台上。
            float ref = Math.min(base.getWidth(), base.getHeight());
            textDraft = new TextOp("", EditorPanels.TEXT_COLORS[textColorIndex],
                    0x66000000, TextOp.TextStyleMode.NORMAL,
                    textSizeFor(textSizeIndex, ref),
                    0f,
                    0f);
            positionTextDraft();
            editorView.setTextPreview(textDraft, null);
        } else {
            // Editing works on a copy: the existing layer is left unchanged until commit, and the
            // copy is placed at the visible center, not at the layer's own position.
            textDraft = new TextOp(existing.text, existing.textColor, existing.bgColor,
                    existing.textStyleMode(), existing.sizePx, 0f, 0f);
            positionTextDraft();
            editorView.setTextPreview(textDraft, existing); // 原块隐藏，草稿在位预览
        }
        refreshTextStyleButton();
        // Setting the text fires the watcher, which writes it into the draft that was just made.
        textInput.setText(existing == null || existing.text == null ? "" : existing.text);
        textInput.setSelection(textInput.getText().length());
        rebuildTextStyleDots();
        rebuildTextStyleSizes();
        textInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is asked for explicitly after focus; on show, the bar's layout change moves
        // the draft again.
        if (imm != null) imm.showSoftInput(textInput, 0);
    }

    /**
     * Discards the draft without touching the stack; when an existing layer was being edited it is
     * shown again and re-selected.
     */
    private void cancelTextInput() {
        TextOp original = editingText;
        textInputBar.setVisibility(View.GONE);
        dock.setVisibility(View.VISIBLE);
        undoButton.setVisibility(View.VISIBLE);
        redoButton.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.VISIBLE);
        inputConfirmButton.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
        editingText = null;
        textDraft = null;
        // Must clear the preview so the hidden original layer is drawn again.
        editorView.setTextPreview(null, null); // 撤销草稿预览：原块回到在位
        // Rebuilding the row also makes the option row visible again for the active tool.
        rebuildOptionRow();
        if (original != null) {
            textTransform.select(original);
            editorView.invalidate();
        }
    }

    private void commitTextInput() {
        // Surrounding whitespace is dropped, so text made only of spaces counts as empty.
        String value = textInput.getText().toString().trim();
        textInputBar.setVisibility(View.GONE);
        dock.setVisibility(View.VISIBLE);
        undoButton.setVisibility(View.VISIBLE);
        redoButton.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.VISIBLE);
        inputConfirmButton.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
        TextOp existing = editingText;
        // Both values are copied before the fields are cleared, since the rest of the method uses
        // the locals.
        TextOp draft = textDraft;
        editingText = null;
        textDraft = null;
        editorView.setTextPreview(null, null); // 提交后去预览
        rebuildOptionRow();
        if (existing != null) {
            // Clearing an existing text deletes that layer through the transform controller.
            if (value.isEmpty()) {
                textTransform.select(existing);
                textTransform.deleteSelected(); // 空值 = 删除该文字
            } else if (draft != null
                    && (!value.equals(existing.text)
                        || existing.textStyleMode() != draft.textStyleMode()
                        || existing.textColor != draft.textColor
                        || existing.bgColor != draft.bgColor
                        || existing.sizePx != draft.sizePx)) {
                // 内容/样式有改动时原地更新，并压入可撤销的 LayerEditOp。
                float[] before = new float[4];
                // Geometry is read before and after the size change so the LayerEditOp can restore
                // both the content and the geometry.
                existing.getGeom(before);
                String oldText = existing.text;
                int oldTextColor = existing.textColor;
                int oldBgColor = existing.bgColor;
                TextOp.TextStyleMode oldMode = existing.textStyleMode();
                existing.setContent(value, draft.textColor, draft.bgColor, draft.textStyleMode());
                existing.setScaleValue(draft.sizePx);
                float[] after = new float[4];
                existing.getGeom(after);
                // The layer is already updated, so the edit op is pushed to record the change for
                // undo/redo.
                editorView.getStack().push(new LayerEditOp(existing, before, after,
                        oldText, value, oldTextColor, existing.textColor,
                        oldBgColor, existing.bgColor, oldMode, existing.textStyleMode()));
                textTransform.select(existing);
                editorView.invalidate();
            } else {
                textTransform.select(existing);
                editorView.invalidate();
            }
            return;
        }
        // New text needs non-empty input, a draft and a loaded base; otherwise nothing is added.
        if (value.isEmpty() || draft == null || !editorView.hasBase()) return;
        // The new layer takes the draft's style, size and position, so it lands where the preview
        // was.
        TextOp op = new TextOp(value, draft.textColor, draft.bgColor, draft.textStyleMode(),
                draft.sizePx, draft.cx, draft.cy);
        editorView.getStack().push(op);
        textTransform.select(op);
        editorView.invalidate();
    }

    private float textSizeFor(int index, float shortSide) {
        // The index is clamped into range, e.g. 5 uses the last ratio and -1 the first.
        return shortSide * TEXT_SIZE_RATIOS[Math.max(0, Math.min(TEXT_SIZE_RATIOS.length - 1, index))];
    }

    private void addSticker(int resId) {
        Bitmap sticker = ImageIo.loadSticker(this, resId);
        // A sticker that fails to load, or a missing base, adds nothing.
        if (sticker == null || !editorView.hasBase()) return;
        Bitmap base = editorView.base();
        float ref = Math.min(base.getWidth(), base.getHeight());
        // Placed at the base center, sized to 35% of the short side, e.g. 378 px on a 1080 px
        // short side.
        StickerOp op = new StickerOp(sticker, base.getWidth() / 2f, base.getHeight() / 2f, ref * 0.35f);
        editorView.getStack().push(op);
        stickerTransform.select(op);
        editorView.invalidate();
    }

    // ---- 底图加载 / 导出 / 生命周期 ----

    private void loadBase() {
        // Runs on the worker thread started in onCreate; a missing input path counts as a decode
        // failure.
        Bitmap base = inputPath == null ? null : ImageIo.decodeSampled(inputPath,
                2048, 4200000L);
        runOnUiThread(() -> {
            // If the activity is already going away, the decoded bitmap is recycled instead of
            // being handed to the view.
            if (isFinishing() || isDestroyed()) {
                if (base != null) base.recycle();
                return;
            }
            if (base == null) {
                Toast.makeText(this, R.string.editor_decode_failed, Toast.LENGTH_SHORT).show();
                // A failed decode ends the session with REASON_DECODE_FAILED.
                finishWithCancel(REASON_DECODE_FAILED);
                return;
            }
            loadingText.setVisibility(View.GONE);
            editorView.setBase(base);
            refreshStackButtons();
        });
    }

    /**
     * Both the normal and the crop undo/redo buttons get the same state, so switching bars shows
     * the right state.
     */
    private void refreshStackButtons() {
        boolean canUndo = editorView.getStack().canUndo();
        boolean canRedo = editorView.getStack().canRedo();
        setStackButton(undoButton, canUndo);
        setStackButton(redoButton, canRedo);
        setStackButton(cropUndoButton, canUndo);
        setStackButton(cropRedoButton, canRedo);
    }

    private void setStackButton(View button, boolean enabled) {
        button.setEnabled(enabled);
        // Disabled buttons are dimmed to 35% as well as not taking clicks.
        button.setAlpha(enabled ? 1f : 0.35f);
    }

    /**
     * Used to block the main controls while an export runs; only the Done button is dimmed, the
     * others are just disabled.
     */
    private void setControlsEnabled(boolean enabled) {
        cancelButton.setEnabled(enabled);
        undoButton.setEnabled(enabled);
        redoButton.setEnabled(enabled);
        doneButton.setEnabled(enabled);
        for (TextView dockButton : dockButtons) dockButton.setEnabled(enabled);
        doneButton.setAlpha(enabled ? 1f : 0.5f);
    }

    private void finishWithCancel(String reason) {
        // A cancel, including a back press, is ignored while an export runs.
        if (exporting) return; // 导出中不允许取消
        Intent result = new Intent();
        result.putExtra(EXTRA_SESSION_ID, sessionId);
        result.putExtra(EXTRA_CANCEL_REASON, reason);
        setResult(RESULT_CANCELED, result);
        finish();
    }

    // 在后台线程把合成结果写到本地文件，成功后经 setResult 交回路径与尺寸。
    private void exportDone() {
        // Ignored while an export is already running or before the base has loaded.
        if (exporting || !editorView.hasBase()) return;
        exporting = true;
        setControlsEnabled(false);
        Toast.makeText(this, R.string.editor_exporting, Toast.LENGTH_SHORT).show();
        final Bitmap base = editorView.base();
        // 无透明通道用 JPEG，否则 PNG 保留透明。
        final String extension = base.hasAlpha() ? "png" : "jpg";
        // Stored right away so onDestroy can remove the file if the activity ends before the
        // result is delivered.
        final File target = ImageIo.newOutputFile(this, sessionId, extension);
        pendingOutputFile = target;
        new Thread(() -> {
            try {
                // The worker reads the base and the stack while the main controls are disabled.
                ImageIo.composeAndWrite(target, base, editorView.getStack());
                runOnUiThread(() -> {
                    // Marked as delivered before finishing so onDestroy keeps the output file.
                    delivered = true;
                    Intent result = new Intent();
                    result.putExtra(EXTRA_SESSION_ID, sessionId);
                    result.putExtra(EXTRA_RESULT_PATH, target.getAbsolutePath());
                    // Reports the base bitmap's size as the result size.
                    result.putExtra(EXTRA_RESULT_WIDTH, base.getWidth());
                    result.putExtra(EXTRA_RESULT_HEIGHT, base.getHeight());
                    setResult(RESULT_OK, result);
                    finish();
                });
            } catch (Exception e) {
                // The partial output is deleted and the controls unlocked so the user can retry;
                // the exception text is appended to the failure message.
                target.delete();
                runOnUiThread(() -> {
                    exporting = false;
                    setControlsEnabled(true);
                    String message = e.getMessage() == null ? "" : e.getMessage();
                    Toast.makeText(this, getString(R.string.editor_export_failed) + message, Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // Back closes the innermost state first: text entry, then an active crop session, and only
        // then the whole editor.
        if (textInputBar != null && textInputBar.getVisibility() == View.VISIBLE) {
            cancelTextInput();
            return;
        }
        if (cropController != null && cropController.isActive()) {
            cropController.cancel();
            return;
        }
        finishWithCancel(REASON_USER);
    }

    @Override
    protected void onDestroy() {
        if (editorView != null) {
            // Releases the view's resources and any loaded stickers before the input file is
            // removed.
            editorView.release();
        }
        ImageIo.releaseStickers();
        // 输入文件只属于本次编辑会话，结束时删除。
        if (inputPath != null) {
            try { new File(inputPath).delete(); } catch (Exception ignored) {}
        }
        // 未交付结果时清掉暂存输出。
        if (!delivered && pendingOutputFile != null) {
            try { pendingOutputFile.delete(); } catch (Exception ignored) {}
        }
        super.onDestroy();
    }
}
