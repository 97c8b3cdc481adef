/*
 * Holds the app's design tokens as read-only constants, with no methods and no state that changes:
 * a spacing scale with named spacings, font settings, corner radii, light and dark colour
 * palettes, control sizes, motion timings, per-page dimensions, one layout breakpoint and severity
 * wording. Light and Dark declare the same member names, including nested Timeline and Automation
 * objects for colours. Those nested objects are separate from the top-level Timeline and
 * Automation objects, which hold pixel sizes. Related values are written as repeated literals
 * rather than references to each other, so changing one token does not update the others.
 */
package com.talvifen.hub.ui.design

/**
 * 设计令牌镜像 —— 纯数据。
 */
object HubTokens {

    /** 间距阶梯（px） */
    val space = intArrayOf(
        0,   // 0  不留白
        4,   // 1  极小
        8,   // 2  同区组属件间
        12,  // 3  控件内水平内边距
        16,  // 4  组间
        24,  // 5  窗口内容主边距
        32,  // 6  大区段
        48,  // 7  大留白
    )

    /** 语义间距 */
    object SpaceSemantic {
        // These values match steps of the space scale: 12 is space[3], 8 is space[2], 16 is
        // space[4], 32 is space[6] and 24 is space[5]. insideControlY at 6 is not on the scale.
        // Editing the array leaves these values unchanged.
        val insideControlX = 12               // 控件内水平内边距
        val insideControlY = 6                // 控件内垂直紧凑边距
        val betweenSameGroup = 8              // 同区组内属件间
        val betweenGroups = 16                // 不同组间
        val betweenSections = 32              // 大区段间
        val windowContentMargin = 24          // 窗口内容主边距
        val formLabelGap = 8                  // 表单 标签↔控件 水平间距
        val formRowGap = 12                   // 表单 行到行 垂直间距
    }

    /** 字体与字号阶梯 */
    object Font {
        /**
         * Each named size below appears in this scale: caption 12, body 14, section title 16, page
         * title 20 and display 32. Elsewhere, 13 is used by Monitor.statusFontSize and 32 by the
         * readout and elapsed-time sizes.
         */
        val sizeScale = intArrayOf(12, 13, 14, 16, 20, 24, 32)
        val bodySize = 14
        val captionSize = 12
        val sectionTitleSize = 16
        val pageTitleSize = 20
        val displaySize = 32
        /**
         * This is a multiplier on the font size, giving 14 × 1.5 = 21 px for body text. Because it
         * is a Double, the result can be fractional: 13 × 1.5 = 19.5.
         */
        val lineHeightRatio = 1.5
        val weights = intArrayOf(400, 500, 600)
        /**
         * These are CSS-style font-family lists, tried in order and ending with a generic family.
         * The inner quotes are escaped so names containing spaces stay quoted.
         */
        val family = "\"Microsoft YaHei UI\", \"Microsoft YaHei\", \"PingFang SC\", \"Noto Sans SC\", sans-serif"
        val monoFamily = "\"Cascadia Mono\", \"Consolas\", monospace"
    }

    /** 圆角阶梯（px） */
    object Radius {
        val control = 6
        val card = 8
        /**
         * At 999 the radius is far larger than any control height defined here, so it acts as a
         * maximum rounding value rather than a measured size.
         */
        val pill = 999
    }

    /** 亮色令牌（0xAARRGGBB） */
    object Light {
        /**
         * Colours are Long values because any colour with alpha FF is larger than Int.MAX_VALUE.
         * Calling toInt() keeps the same 32-bit pattern when an ARGB Int is needed.
         */
        val background = 0xFFF5F6F8L
        val surface = 0xFFFFFFFFL
        val surfaceRaised = 0xFFFFFFFFL
        val surfaceSunken = 0xFFEEF0F3L
        val border = 0xFFAEB5C1L
        val borderStrong = 0xFF9EA6B4L
        val tableGridline = 0xFFAEB5C1L
        val text = 0xFF1F2430L
        val textSecondary = 0xFF5A6072L
        val textDisabled = 0xFF9AA0AEL
        val primary = 0xFF2563EBL
        val primaryHover = 0xFF1D4FD7L
        val primaryPressed = 0xFF1A44BDL
        val primaryText = 0xFFFFFFFFL
        val selection = 0xFFE6F0FFL
        val success = 0xFF16A34AL
        val warning = 0xFFD97706L
        val error = 0xFFDC2626L
        val successText = 0xFF166534L
        val warningText = 0xFF92400EL
        val errorText = 0xFFB91C1CL
        val info = 0xFF2563EBL
        val accent = 0xFF0F766EL
        val accentSoft = 0xFFE6F4F1L
        val accentHover = 0xFF0D6A63L
        val accentPressed = 0xFF0B5C56L
        val trace1 = 0xFF0D9488L
        val trace2 = 0xFF4338CAL
        val trace3 = 0xFFBE185DL
        val trace4 = 0xFFB45309L
        val waveSurface = 0xFFF2F6F7L
        val gridMajor = 0xFFA9BCC1L
        val gridMinor = 0xFFB3C6CAL
        /**
         * The alpha byte 0x66 is 102/255, about 40% opacity. The Dark overlay uses 0x99, which is
         * 153/255, or 60%.
         */
        val overlay = 0x660B0F1AL

        /**
         * onBorder, playhead, playheadMarker, Automation.blockSelected and Category.flow all
         * repeat the accent literal, and offFill repeats surfaceSunken. Changing accent therefore
         * means editing every one of these by hand.
         */
        object Timeline {
            val onFill = 0xFFCCFBF1L                           // 高电平段填充（淡青）
            val onBorder = 0xFF0F766EL                         // = accent
            val offFill = 0xFFEEF0F3L                          // = surface.sunken
            val offBorder = 0xFFAEB5C1L
            val playhead = 0xFF0F766EL                         // = accent
            val playheadMarker = 0xFF0F766EL
        }

        object Automation {
            val blockSurface = 0xFFFFFFFFL                     // 卡片
            val blockBorder = 0xFFAEB5C1L
            val blockSelected = 0xFF0F766EL
            /**
             * The alpha byte 0x26 is 38/255, about 15% opacity, so this is a faint shadow.
             */
            val drawerShadow = 0x260B0F1AL
            /**
             * Four of these six colours repeat other palette values: action equals trace4, acquire
             * equals trace2, logic equals trace3 and time equals primary. Dark follows the same
             * pattern.
             */
            object Category {                                  // 6 类主色
                val flow = 0xFF0F766EL                         // 流程 青
                val action = 0xFFB45309L                       // 动作 橙
                val time = 0xFF2563EBL                         // 时间 蓝
                val acquire = 0xFF4338CAL                      // 采集 紫
                val logic = 0xFFBE185DL                        // 判定 粉红
                val verdict = 0xFF475569L                      // 输出 灰
            }
        }
    }

    /** 暗色令牌（0xAARRGGBB） */
    object Dark {
        /**
         * Dark mirrors Light name for name, so any new token must be added to both objects.
         */
        val background = 0xFF15181EL
        val surface = 0xFF1E222BL
        val surfaceRaised = 0xFF262B36L
        val surfaceSunken = 0xFF111419L
        val border = 0xFF5A6478L
        val borderStrong = 0xFF6B768CL
        val tableGridline = 0xFF5A6478L
        val text = 0xFFE7EAF0L
        val textSecondary = 0xFFA7AEBCL
        val textDisabled = 0xFF6B7280L
        val primary = 0xFF5B8DEFL
        val primaryHover = 0xFF6E9BF5L
        val primaryPressed = 0xFF4A7AD9L
        /**
         * In Light, primaryText is white on a dark primary. Here it is reversed to near-black on a
         * lighter primary.
         */
        val primaryText = 0xFF0C1016L
        val selection = 0xFF28344EL
        val success = 0xFF3DBE6BL
        val warning = 0xFFE9A23BL
        val error = 0xFFF16C6CL
        val successText = 0xFF4ADE80L
        val warningText = 0xFFFCD34DL
        val errorText = 0xFFF87171L
        val info = 0xFF5B8DEFL
        val accent = 0xFF2DD4BFL
        val accentSoft = 0xFF123B38L
        val accentHover = 0xFF5EEAD4L
        val accentPressed = 0xFF14B8A6L
        val trace1 = 0xFF2DD4BFL
        val trace2 = 0xFF818CF8L
        val trace3 = 0xFFF472B6L
        val trace4 = 0xFFFBBF24L
        val waveSurface = 0xFF1A2024L
        val gridMajor = 0xFF3E5054L
        val gridMinor = 0xFF344449L
        val overlay = 0x99000000L

        object Timeline {
            val onFill = 0xFF134E4AL                           // 高电平段填充（深青）
            val onBorder = 0xFF2DD4BFL                         // = accent
            val offFill = 0xFF111419L                          // = surface.sunken
            val offBorder = 0xFF5A6478L
            val playhead = 0xFF2DD4BFL                         // = accent
            val playheadMarker = 0xFF2DD4BFL
        }

        object Automation {
            val blockSurface = 0xFF262B36L                     // 卡片
            val blockBorder = 0xFF5A6478L
            val blockSelected = 0xFF2DD4BFL
            val drawerShadow = 0x66000000L
            object Category {                                  // 6 类主色
                val flow = 0xFF2DD4BFL                         // 流程 青
                val action = 0xFFFBBF24L                       // 动作 橙
                val time = 0xFF5B8DEFL                         // 时间 蓝
                val acquire = 0xFF818CF8L                      // 采集 紫
                val logic = 0xFFF472B6L                        // 判定 粉红
                val verdict = 0xFF94A3B8L                      // 输出 灰
            }
        }
    }

    /** 对比度 AA 目标 */
    object ContrastTargets {
        /**
         * These are contrast ratios written as x:1; 4.5 and 3 are the WCAG AA thresholds for
         * normal and large text.
         */
        val bodyTextOnSurface = 4.5
        /**
         * This value is an Int, while its two neighbours are Doubles.
         */
        val largeTextOnSurface = 3
        val borderOnSurface = 1.6   // 边界元素可略降，但须可分辨
    }

    /** 控件规范（px） */
    object Control {
        val buttonHeight = 32
        val buttonHeightComfortable = 36
        val inputHeight = 32
        val tableRowHeight = 32
        val tableHeaderHeight = 36
        val iconSize = intArrayOf(16, 20, 24)
        /**
         * The minimum hit area of 32 equals buttonHeight and inputHeight, so default-size controls
         * already meet it.
         */
        val hitAreaMin = 32
        val scrollbarWidth = 10
        val focusRingWidth = 2
    }

    /** 动效时长（ms） */
    object Motion {
        /**
         * The durations are in milliseconds and rise from fast to base to slow.
         */
        val fast = 120
        val base = 160
        val slow = 200
    }

    /** 控制台尺寸 */
    object Console {
        val channelRowHeight = 72         // 通道行高
        val lineRowHeight = 32            // 行高
        val readoutFontSize = 32          // 读数字号
        val waveLaneHeight = 84           // 小波形通道高
        /**
         * Together with railMaxWidth, this bounds the left rail to a width between 248 and 288 px.
         */
        val railMinWidth = 248            // 左通道栏最小宽
        val railMaxWidth = 288            // 左通道栏最大宽
        /**
         * This feedback duration of 3000 ms is a separate value from Log.toastDurationMs, which is
         * 2600 ms.
         */
        val feedbackDurationMs = 3000     // 反馈持续时长
    }

    /** 日志页尺寸 */
    object Log {
        val sessionStripHeight = 48       // 会话条高
        val recentStripHeight = 56        // 最近条高
        val headerGroupHeight = 28        // 表头分组行
        val headerMetricHeight = 28       // 表头指标行
        val timeColumnWidth = 180         // 时间列定宽
        val valueColumnMinWidth = 44      // 数值列最小宽
        val recentChipHeight = 32         // 最近条目块高
        val toastDurationMs = 2_600       // toast 显示时长
    }

    /** 监视器尺寸 */
    object Monitor {
        /**
         * A trace spanning 4 divisions occupies 4 × 50 = 200 px.
         */
        val pxPerDiv = 50                 // 每格像素
        val panelMinHeight = 160          // 面板最小高
        val waveMinHeightLandscape = 120  // 横屏波形最小高
        val waveHeightPortrait = 220      // 竖屏波形高
        val statsMaxHeight = 168          // 统计区最大高
        val statsMinWidth = 608           // 统计区最小宽
        val legendSwatch = 12
        val statusFontSize = 13
        /**
         * The pair gives the dash and gap lengths: a 2 px line, then a 2 px space.
         */
        val minorDash = intArrayOf(2, 2)  // 次格虚线
    }

    /** 设备页尺寸 */
    object Device {
        /**
         * The inspector width range here is 320 to 360, the same as Schedule's inspectorMinWidth
         * and inspectorMaxWidth.
         */
        val inspectorWidth = 360          // 右侧检查器宽
        val inspectorMinWidth = 320       // 右侧检查器最小宽
        val tileGap = 16                  // 磁贴最小间隙 px
        val rowHeight = 32               // 行高 px
        val dangerButtonHeight = 36      // 危险按钮高 px
        val progressHeight = 4
    }

    /** 排程页尺寸 */
    object Schedule {
        val inspectorMinWidth = 320       // 右侧检查器最小宽
        val inspectorMaxWidth = 360       // 右侧检查器最大宽
        val rowHeight = 36               // 行高 px
        val summaryHeight = 40           // 汇总条行高 px
        val recordsHeight = 220          // 记录区高 px
        val dialogTypeWidth = 200
    }

    /** 时间线页尺寸 */
    object Timeline {
        val laneHeight = 36
        val segmentHeight = 24
        val segmentGap = 6
        val railWidth = 200
        val railMinWidth = 160
        val railMaxWidth = 260
        val rulerHeight = 24
        val workbenchCollapsed = 40
        val workbenchExpanded = 200
        val drawerWidth = 360
        val statusBarHeight = 36
    }

    /** 自动化页尺寸 */
    object Automation {
        val categoryBarHeight = 40
        val shelfHeight = 112
        val shelfCardHeight = 36
        val drawerWidth = 460             // 右抽屉宽
        val categoryAccentWidth = 4
        val elapsedFontSize = 32         // 计时数字字号
        val verdictBadgeHeight = 32      // 判定徽章高
        val telemetryHeight = 72         // 底部遥测带高
        val headerHeight = 48            // 顶部工具栏高
    }

    /** 关于页尺寸 */
    object About {
        val supportMinWidth = 280         // 支持卡片最小宽
        val linkTileMinHeight = 88        // 链接磁贴最小高
    }

    /** 布局断点（px） */
    object Layout {
        /**
         * The breakpoint 1080 equals 720 plus the 360 inspector maximum, so a window at or above
         * this width leaves at least 720 px for the list beside a full-width inspector.
         */
        val scheduleWideMinWidth = 1080   // 排程页列表与检查器并排的最小宽：720 列表 + 360 检查器
    }

    /** 严重度定义 */
    object Severity {
        /**
         * Severity is a text description only, running from P0 (most severe) to P3. The 3:1 ratio
         * named in P0 equals ContrastTargets.largeTextOnSurface.
         */
        val P0 = "功能不可用 / 文字不可读 / 对比度 < 3:1 / 高 DPI 布局崩坏"
        val P1 = "违反硬性数值（间距、字号、控件高、对比度）或状态缺失"
        val P2 = "层级、对齐、密度等体验问题"
        val P3 = "文案、微动效、细节留白"
    }
}
