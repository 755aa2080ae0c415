/**
 * Runs the practice drills: it loads a drill's data, builds its actors, plays it frame by frame,
 * scores it and shows the results. There are five drill types. Type 0 is a moving board scored by
 * ring, with an optional secondary target. Type 1 is a set of moving targets that must be knocked
 * down before they reach the net. Types 2 and 4 are a landing zone that moves along a table of
 * rows. Type 3 is a course of numbered ring targets that the player runs through in order against
 * a clock. setLevelType and setLevelIndex pick the drill, and tickLoading runs loadStep over many
 * frames before calling startLevel, which reads the level data through loadLevel. updateLevel then
 * drives a static state machine: 0 is play, 2 is a message or the pause menu, 3 is results and 4
 * is loading. onCollision and onBounce feed scores and round changes back into the shared static
 * fields, and resetLevelState releases everything afterwards.
 */
public final class GameLevelScreen extends GameScreen {

   private static int rollUpStep = 0;                    // 结算分数每帧滚动的步长
   /**
    * Starts at finalScore when results open and falls by rollUpStep on each tickRollUp call;
    * drawResults shows finalScore minus this value, so the shown total climbs up to the real one.
    */
   private static int rollUpRemaining = 0;                   // 结算时尚未滚动完的分数
   private static int wrongTouchIndex;                  // 被错误触碰的环目标索引
   /**
    * An index into the shared exclude list that startRound hands to createPathTarget; -1 means no
    * position row has been used yet in the current round.
    */
   private static int lastTargetIndex = -1;                // 已占用位置表的末尾索引
   /**
    * roundTargets entries below this index have already been removed and are null; drawRingTargets
    * and the timeout loop start here, and only a touch on this index counts as correct.
    */
   private static int firstLiveIndex = -1;                 // 下一个应通过的环目标索引
   /**
    * Slot 0 is the tick when the message opened, 1 is the state to return to, 2 is the duration in
    * ticks (negative means no timeout, as for the pause menu), and 3 is the message type
    * runMessageState switches on.
    */
   private static int[] savedState = new int[4];           // 弹出消息前保存的时间、状态、时长和类型
   private static String messageText;                      // 当前消息文本
   private static Sprite messageWriter;                    // 当前消息使用的字体
   /**
    * Slot 3 is the mode that updateMessage switches on: 1 is the first-level prompt, 2 is an intro
    * page, 3 ends the message on the next update, and other values wait for the timeout.
    */
   private static int[] messageParams = new int[4];        // 消息的对齐、纵坐标、颜色和类型
   private static boolean messageDone;                     // 消息框是否已展开
   /**
    * showMessage resets slots 1 and 2 on every call, so callers that want another border colour,
    * such as tickLoading and startIntro, write slot 1 after calling it.
    */
   private static int[] messageSize = new int[3];          // 消息框高度、边框颜色和底色
   private static int[] hitPoint = new int[3];             // 靶上的命中点
   private static int hitRing = 0;                        // 命中的环号
   /**
    * Stays -1 until showScoreEffect first places the effect; updateLevel draws the effect only
    * while its animation has not finished.
    */
   private static int scoreEffectX = -1;                         // 得分特效的屏幕坐标
   private static int scoreEffectY = -1;
   private static int messageLineIndex;                    // 当前显示的说明文本序号
   private static boolean introRequested;                  // 是否请求显示关卡说明
   private static boolean firstLevelPending;               // 第一小关是否还未显示过说明
   /**
    * Set by loadLevel only for sub-level 0 of a type; for any other index it is null, and the
    * intro pages are reached only from the index-0 prompt.
    */
   private static short[] messageKeys;                     // 关卡说明的文本编号
   private static boolean softKeyBarShown;                  // 软键提示是否可见
   /**
    * The value 30 marks the soft-key bar as hidden; updateLevel draws the labels while this
    * differs from 30, or during live play once the top bar is on.
    */
   private static int rightSoftKey;                           // 右软键提示
   private static int leftSoftKey;                         // 左软键提示
   private static Animation scoreEffect;                      // 得分特效动画
   private static int[] scratchPosition = new int[3];              // 通用的位置临时数组
   private static int[] scratchPoint = new int[2];              // 通用的屏幕坐标临时数组
   private static int[] scratchVector = new int[4];        // 通用的速度临时数组

   public static byte levelIndex = -1;         // 当前小关索引
   public static byte levelType = -1;          // 当前大关类型

   private static Sprite levelSprites;   // 关卡精灵
   public static byte unlockedLevel;// 已解锁关卡数
   public static byte levelCount;                // 当前大关的小关数

   /**
    * Fixed-target serve cycle: 0 sets up the serve, 1 aims until onServe moves it to 2, and 2
    * follows the ball until it has bounced four times.
    */
   private static int phase = -1;                    // 定点关的阶段

   /**
    * 0 is live play, 2 is a message or pause overlay (showMessageState saves the previous value),
    * 3 is results and 4 is loading or restarting through tickLoading.
    */
   static int state = -1;                   // 关卡主状态
   /**
    * -1 while undecided, 0 for a pass and 1 for a fail; any value other than -1 in state 0 moves
    * updateLevel to the results screen.
    */
   private static int outcome = -1;                  // 关卡结果（胜利/失败/未定）

   /**
    * Tick of the latest throw, or -1 before the first one; the round updates give the player
    * launchParams[0] ticks from this point, and endMessage pushes it forward by the time a message
    * was up.
    */
   private static int startTick = -1;                // 本次出球的时间
   private static int ballSpeed = 0;                 // 出球速度
   /**
    * startClock and endClock are animTick values; their difference, at 12 ticks per second, gives
    * the type-1 time bonus.
    */
   private static int startClock;               // 开始的时间
   private static int endClock;                 // 结束的时间
   /**
    * -1 until the first key press of a type-3 round; startRound and endMessage keep it in step so
    * paused or message time is not counted.
    */
   private static int roundStartClock;          // 当前轮次开始时间
   private static int roundEndClock;            // 当前轮次结束时间
   private static int comboCount;                    // 连击命中次数
   private static int shotsLeft;                   // 剩余球数

   private static int missCount = 0;                // 错误触碰次数
   public static int score = 0;                     // 得分
   public static int finalScore = 0;        // 最终成绩
   private static int bestScore = 0;                 // 本关原来的最佳成绩
   private static boolean secondaryHit;           // 命中标记
   /**
    * Row of boardPaths and secondaryPaths used by the current fixed board; it only advances after
    * a board hit.
    */
   private static int pathRow;                   // 发射索引
   private static Actor activeTarget;            // 当前活动的目标
   private static Actor secondaryTarget;        // 当前副目标
   private static int speedTotal;              // 累计的出球速度
   private static int hitCount;              // 命中靶心的次数
   /**
    * Row of shotTargetData that the current zone was built from; onCollision advances it, wrapping
    * to 0, on each scoring hit.
    */
   private static int targetCursor;                 // 发射目标游标
   private static int highlightColor;          // 高亮颜色
   private static Actor targetZone;               // 目标区域
   private static Actor[] targetSlots;          // 目标槽
   private static int[] targetHits;            // 目标命中次数
   /**
    * Targets still to knock down in a type-1 drill; reaching 0 passes the level, and it also
    * limits how many new targets get spawned.
    */
   private static int remainingTargets;             // 剩余目标数
   private static int fastHits;                // 高速命中次数
   private static boolean wrongTouch;            // 是否触碰了错误的环目标
   private static Actor[] roundTargets;       // 轮次目标
   private static Actor endZone;          // 终点目标
   private static boolean roundEnded;           // 轮次结束标记
   private static int roundIndex;                  // 当前轮次
   private static int timeoutCount = 0;              // 超时次数
   private static int elapsedTotal = 0;              // 各轮次累计时间

   /**
    * Indexed by levelType; recordLevelProgress writes the current type's unlocked count back here.
    */
   public static byte[] unlockedLevels = new byte[5];       // 各大关已解锁的小关数
   /**
    * Indexed by sub-level within the current type; setLevelType clears it when no saved record
    * exists, and drawResults raises entries to the best finalScore.
    */
   public static int[] levelBestScores = new int[5];       // 各小关的最佳成绩
   private final static byte[] levelTextIds = new byte[]{29, 30, 31, 32, 33};// 各大关的简介文本索引
   /**
    * Pairs of frame and animation per type, read at levelType * 2 and levelType * 2 + 1; a
    * negative frame means the loading screen draws no icon.
    */
   private final static byte[] levelIconTable = new byte[]{0, 0, 23, 1, -1, -1, -1, -1, -1, -1}; // 各大关加载画面的图标
   /**
    * Indexed by sub-level, but only type 3 uses it, both in loadStep and in startLevel.
    */
   private final static byte[] levelSceneIds = new byte[]{1, 1, 2, 0, 0};            // 各小关使用的场景编号
   /**
    * Frame counter of the loading sequence; it is passed to loadStep as the step number, so every
    * frame runs the step of that number.
    */
   public static int loadTicks = 0;
   // 从关卡数据中读取
   private static short passScore;               // 过关分数
   private static short roundTimeLimit;     // 轮次超时时间
   private static short startShots;             // 初始球数
   private static short pointsPerHit;           // 每次命中积分
   private static short bonusPoints;            // 每次连击额外奖励分数
   /**
    * Slot 0 is the player's response window, converted from milliseconds to ticks when read; slots
    * 1 and 2 are the random speed range, and slots 3 to 5 are the launch point in x, y and z.
    */
   private static short[] launchParams;         //   出球参数
   /**
    * Each row is a percentage weight followed by x1, z1, x2, z2 of a landing box, as
    * pickWeightedSpot reads it.
    */
   private static short[][] targetTable;        //   落点表（5个元素）
   private static short speedBonusFactor;                // 速度奖励倍数
   private static short boardRadius;               // 靶半径
   private static short secondaryLength;               // 目标尺寸
   private static short secondaryWidth;       // 目标尺寸
   private static short ringCount;                 // 环数
   private static short[] ringScores;        // 环分数
   private static short pathCount;         // 目标路径数
   private static short[][] boardPaths;           // 靶的路径数据
   private static short[][] secondaryPaths;        // 副目标的路径数据
   private static short initialTargets;                 // 初始目标总数
   private static short pushBackFactor;             // 命中后目标的后退系数
   private static short fastHitBonus;                        // 高速命中的额外分数
   private static short bonusBase;                      // 时间额外分数（基础）
   private static short bonusFactor;                    // 时间额外分数（时间因子）
   private static short[] slotPositions;           // 槽位置表
   private static short movingTargetLength;        // 移动目标尺寸
   private static short movingTargetWidth;        // 移动目标尺寸
   /**
    * Each row holds a start z and a z speed; addTarget uses the first value and createMovingTarget
    * the second.
    */
   private static short[][] movingTargetStarts;        // 移动目标的起点和速度
   private static int defaultColor;                   // 默认颜色
   private static int alternateColor;                 // 命中后的颜色
   /**
    * Each row is x1, z1, x2, z2 of a zone followed by the points that zone is worth;
    * createTargetZone uses the first four values and onCollision the fifth.
    */
   private static short[][] shotTargetData;      // 目标区域数据
   private static int endZoneOpenColor;                   // 终点开放时的颜色
   private static int endZoneClosedColor;                   // 终点关闭时的颜色
   private static short[] ringTargetSize;          // 环目标尺寸
   /**
    * Slots 0 to 2 are the end zone's position; slots 4, 3 and 5 are passed to setSize in that
    * order.
    */
   private static short[] endZoneParams;          // 终点目标的位置和尺寸
   /**
    * One row per round: the time limit, converted from milliseconds to ticks on load, then the
    * number of ring targets.
    */
   private static short[][] roundTable;    // 轮次表
   /**
    * For each round, a table of candidate positions in the same five-column layout as targetTable,
    * picked with fixed centres.
    */
   private static short[][][] roundPaths;         // 轮次位置表
   static boolean topBarVisible;                     // 是否显示顶部信息栏


   /**
    * Sets the shared view flags and defaults to scene 1; loadStep and startLevel switch the scene
    * only for type 3.
    */
   public GameLevelScreen() {

      GameScreen.viewFlags = 16;
      GameScreen.sceneId = 1;                      // 场景编号
   }

   /**
    * Drops every table so a later level of another type cannot see old data. The launchParams check
    * in tickLoading depends on this.
    */
   private static void clearLevelData() {

      GameLevelScreen.launchParams = null;
      GameLevelScreen.targetTable = null;
      GameLevelScreen.ringScores = null;
      GameLevelScreen.boardPaths = null;
      GameLevelScreen.secondaryPaths = null;
      GameLevelScreen.slotPositions = null;
      GameLevelScreen.movingTargetStarts = null;
      GameLevelScreen.shotTargetData = null;
      GameLevelScreen.ringTargetSize = null;
      GameLevelScreen.endZoneParams = null;
      GameLevelScreen.roundTable = null;
      GameLevelScreen.roundPaths = null;
   }

   /**
    * Releases everything the drill created and clears the level tables, so the next setLevelType
    * and tickLoading start from scratch. It is called when the results screen is left and when a
    * career drill ends.
    */
   public static void resetLevelState() {

      // Resetting the counter makes the next tickLoading start again at step 0 instead of
      // finishing at once.
      GameLevelScreen.loadTicks = 0;
      GameScreen.releaseScene();
      Sprite.releaseAll();
      // Nulling the reference makes tickLoading reload the sprite through loadStep(17) for the
      // next drill.
      levelSprites.release(false);
      levelSprites = null;
      TennisGame.stopEffects();
      TennisGame.iconSprite.release(true);
      TennisGame.setScrollSpeed(3);
      GameScreen.player = null;
      GameScreen.ball = null;
      // The drill is left: the next match makes its own world (startMatch).
      TennisGame.match = null;

      scoreEffect = null;
      activeTarget = null;
      secondaryTarget = null;
      targetZone = null;
      targetSlots = null;
      targetHits = null;
      // This also clears launchParams, which tickLoading uses to decide whether to paint the
      // launch marker into the background.
      clearLevelData();
      TennisGame.clearPool();
      TennisGame.setFocus(-1);
      TennisGame.unloadSounds();
      TennisGame.collectGarbage();
   }

   /**
    * ballSpeed is read by onCollision, where 18500 counts as a fast hit and the speed also scales
    * how far a target is pushed back.
    */
   public final void onStroke(Player player) {

      player.prepareShot();
      GameLevelScreen.ballSpeed = Actor.magnitude(
              GameScreen.ball.vx,
              GameScreen.ball.vy,
              GameScreen.ball.vz, 12);
   }

   /**
    * Reports a missed target once the ball bounces for the second time without having scored.
    */
   public final void onBounce(
           Actor target,
           int x,
           int y,
           int z) {

      // Bounces during a message, the pause menu or results are ignored, so a ball still moving
      // under an overlay gives no miss.
      if (GameLevelScreen.state != 0) {
         return;
      }

      switch (GameLevelScreen.levelType) {

         case 0:
            // The miss text appears after the second bounce, unless hitting the secondary target
            // already showed it and set secondaryHit.
            if (target.bounces != 2 ||
                    target.scored ||
                    GameLevelScreen.secondaryHit) {

               break;
            }
            projectActor(GameLevelScreen.scratchPoint, GameLevelScreen.activeTarget);
            TennisGame.queueMessage(
                    TennisGame.getString(3, 11),
                    TennisGame.menuFont, 1,
                    GameLevelScreen.scratchPoint[0],
                    GameLevelScreen.scratchPoint[1],
                    12, 0);
            return;
         case 2:
         case 4:

            if (target.scored ||
                    target.bounces != 2) {

               break;
            }
            // The miss text is projected at the zone, not at the ball, so it appears where the
            // shot was meant to land.
            projectActor(GameLevelScreen.scratchPoint, GameLevelScreen.targetZone);
            TennisGame.queueMessage(
                    TennisGame.getString(3, 11),
                    TennisGame.menuFont, 1,
                    GameLevelScreen.scratchPoint[0],
                    GameLevelScreen.scratchPoint[1],
                    12, 0);
            // A missed zone ends the combo, so the next zone hit earns only its row value.
            GameLevelScreen.comboCount = 0;
            return;
      }

   }

   /**
    * Called once per frame in state 4. It returns a loading percentage while steps remain, and -1
    * once play can start, after setting up the opening message for the sub-level.
    */
   public static int tickLoading() {

      // loadStep returns -1 only after step 22 and more than 3 seconds after startTime, so once
      // loading has finished, a later call with the same loadTicks finishes at once.
      if (loadStep(GameLevelScreen.loadTicks) == -1) {

         // state is set to 0 before showMessage, so the message saves 0 as its return state and
         // endMessage goes straight back to play.
         GameLevelScreen.state = 0;

         // On sub-level 0 the first pass shows the prompt (mode 1) and starts the level here. When
         // the prompt later sends control back through state 4, firstLevelPending is false and the
         // title branch below runs without starting the level again.
         if (GameLevelScreen.levelIndex == 0 &&
                 GameLevelScreen.firstLevelPending) {
            GameLevelScreen.firstLevelPending = false;
            GameLevelScreen.rightSoftKey = 4;
            GameLevelScreen.leftSoftKey = 5;
            GameLevelScreen.softKeyBarShown = true;
            GameLevelScreen.showMessage(TennisGame.getString(3, 34), -1, TennisGame.smallFont, 0, 3, 0x3a, 1);

            // Overrides the border colour that showMessage has just set, for this prompt only.
            GameLevelScreen.messageSize[1] = 8355711;
            GameLevelScreen.startLevel(levelType, levelIndex);
         }
         else {
            GameLevelScreen.rightSoftKey = 30;
            GameLevelScreen.leftSoftKey = -1;
            GameLevelScreen.softKeyBarShown = false;
            // The title banner lasts 18 ticks, 1.5 seconds at 12 ticks per second, and uses mode
            // 0, so only the timeout ends it.
            GameLevelScreen.showMessage(TennisGame.getString(3, 13) + "  " + (GameLevelScreen.levelIndex + 1), 18, TennisGame.titleFont, 0, 3, 0x3a, 0);

            // Sub-level 0 was already started by the prompt branch on its first pass, so only the
            // other sub-levels start here.
            if (GameLevelScreen.levelIndex != 0) {
               GameLevelScreen.startLevel(levelType, levelIndex);
            }

            GameLevelScreen.topBarVisible = true;
         }

         // A single effect animation is kept locked for the whole drill; showScoreEffect restarts
         // it for each hit.
         GameLevelScreen.scoreEffect = TennisGame.obtainDrawable();
         TennisGame.lockObject(GameLevelScreen.scoreEffect);

         // launchParams is non-null only for types 1, 2 and 4, because loadLevel clears the tables
         // first and only those types read it. Frame 4 is painted once into the background image
         // at the launch point.
         if (GameLevelScreen.launchParams != null) {
            GameScreen.worldToView(
                    GameLevelScreen.scratchPoint,
                    GameLevelScreen.launchParams[3],
                    0,
                    GameLevelScreen.launchParams[5]);
            GameScreen.viewToScreen(GameLevelScreen.scratchPoint);
            GameLevelScreen.levelSprites.drawFrame(
                    GameScreen.background.getGraphics(), 4,
                    0,
                    GameLevelScreen.scratchPoint[0],
                    GameLevelScreen.scratchPoint[1]);
         }

         return -1;
      }

      GameLevelScreen.loadTicks++;

      if (GameLevelScreen.levelSprites == null) {

         loadStep(17);
      }

      if (TennisGame.stringTables[3] == null) {

         loadStep(19);
      }

      // The 3-second minimum in loadStep is measured from the third loading frame.
      if (GameLevelScreen.loadTicks == 3) {
         TennisGame.startTime = System.currentTimeMillis();
      }

      // The loading screen is drawn only when a redraw is requested, not on every loading frame.
      if (TennisGame.redraw) {

         // levelType << 1 is levelType * 2, the first slot of the type's pair in levelIconTable.
         final byte frame = GameLevelScreen.levelIconTable[GameLevelScreen.levelType << 1];
         final byte anim = GameLevelScreen.levelIconTable[GameLevelScreen.levelType * 2 + 1];
         final String title = TennisGame.getString(0, 19);
         final String description = TennisGame.getString(3, GameLevelScreen.levelTextIds[GameLevelScreen.levelType]);
         TennisGame.drawTitledScreen(title, -1, -1);
         TennisGame.showMessage(description, true);

         if (frame >= 0) {
            GameLevelScreen.levelSprites.drawFrame(TennisGame.graphics, frame, anim, 64,
                    106 - GameLevelScreen.levelSprites.frameHeight(0));
         }
      }

      // Percent of 22 steps: at loadTicks 12 this gives 11 * 100 / 22 = 50, and it reaches 100 at
      // loadTicks 23.
      return (GameLevelScreen.loadTicks - 1) * 100 / 22;
   }

   /**
    * Clamps the requested sub-level to what is unlocked and to the last one. For example, with
    * unlockedLevel 2 and levelCount 5, a request for 4 becomes 2; with unlockedLevel 5 the cap is
    * min(5, 4) = 4.
    */
   public static void setLevelIndex(final byte newIndex) {

      final byte maxIndex = (byte) Math.min(GameLevelScreen.unlockedLevel, GameLevelScreen.levelCount - 1);

      if (newIndex > maxIndex) {
         GameLevelScreen.levelIndex = maxIndex;
      }
      else {
         GameLevelScreen.levelIndex = newIndex;
      }

      // Clearing the flag means the intro pages show only if the player asks for them again from
      // the prompt.
      GameLevelScreen.introRequested = false;

      if (GameLevelScreen.levelIndex == 0) {
         GameLevelScreen.firstLevelPending = true;
      }
   }

   /**
    * Unlocks the next sub-level only when the one just won is the highest unlocked. Winning index
    * 2 with unlockedLevel 2 gives 3, while replaying index 0 changes nothing. The count never
    * rises above levelCount.
    */
   private static void recordLevelProgress() {

      if (GameLevelScreen.unlockedLevel < GameLevelScreen.levelCount &&
              GameLevelScreen.unlockedLevel == GameLevelScreen.levelIndex) {
         ++GameLevelScreen.unlockedLevel;
      }

      GameLevelScreen.unlockedLevels[GameLevelScreen.levelType] = GameLevelScreen.unlockedLevel;
   }

   /**
    * Every known type 0 to 4 has five sub-levels. Outside career mode the saved record 7 +
    * levelType is read, and without one the best scores start at zero. The unlocked count is then
    * copied from the per-type array.
    */
   public static void setLevelType(final byte newType) {

      if (newType > 4) {
         GameLevelScreen.levelType = 5;
      }else {
          GameLevelScreen.levelType = newType;
      }

      switch (newType) {
         case 0:

            GameLevelScreen.levelCount = 5;
            break;
         case 1:

            GameLevelScreen.levelCount = 5;
            break;
         case 2:

            GameLevelScreen.levelCount = 5;
            break;
         case 3:

            GameLevelScreen.levelCount = 5;
            break;

         case 4:

            GameLevelScreen.levelCount = 5;
            break;
      }

      if (!TennisGame.careerMode) {

         // Record 7 + levelType is read here with false and written by updateLevel with true when
         // results are left, so each type keeps its own record.
         if (TennisGame.hasRecord(7 + GameLevelScreen.levelType)) {

            TennisGame.accessRecord(false, 7 + GameLevelScreen.levelType);
         }
         else {
            GameLevelScreen.levelBestScores = new int[5];
         }
      }

      GameLevelScreen.unlockedLevel = GameLevelScreen.unlockedLevels[GameLevelScreen.levelType];
      // ready lets updateLevel's play and loading branches run.
      TennisGame.ready = true;
   }

   /**
    * Handles every scoring contact. For a ball (kind 6) it dispatches on the other actor: 2 is the
    * zone, 3 a moving target, 4 the board and 5 the secondary target. Kind 11 ring targets and the
    * kind 14 end zone react only to an actor of kind 0. Each branch updates score, combo or round
    * state and queues floating text at the projected position of the hit actor.
    */
   public static void onCollision(
           final Actor shot,
           final Actor other,
           final int[] hitPos) {

      if (shot.kind == 6) {

         switch (other.kind) {
            case 2: {

               shot.active = false;

               // Only the ball's first clean contact counts: a ball that has bounced, or whose
               // contact count is above 1, scores nothing.
               if (shot.contact > 1 ||
                       shot.bounces > 0) {

                  return;
               }

               // Row value plus the combo bonus; a row value of 100 with comboCount 2 and
               // bonusPoints 50 gives 200. The combo is cleared by a miss in onBounce and by
               // setActiveTarget.
               final int points = GameLevelScreen.shotTargetData[GameLevelScreen.targetCursor][4] + GameLevelScreen.comboCount * GameLevelScreen.bonusPoints;
               GameLevelScreen.score += points;

               projectActor(GameLevelScreen.scratchPoint, other);

               if (GameLevelScreen.comboCount <= 0) {
                  TennisGame.queueMessage(
                          String.valueOf(points),
                          TennisGame.menuFont, 1,
                          GameLevelScreen.scratchPoint[0],
                          GameLevelScreen.scratchPoint[1],
                          0xc, 0);
               }
               else {

                  TennisGame.queueMessage(
                          TennisGame.getString(3, 9) + " " +
                                  GameLevelScreen.comboCount,
                          TennisGame.menuFont, 0,
                          GameLevelScreen.scratchPoint[0],
                          GameLevelScreen.scratchPoint[1], 11, 0);

                  TennisGame.queueMessage(
                          String.valueOf(points),
                          TennisGame.menuFont, 1,
                          GameLevelScreen.scratchPoint[0],
                          GameLevelScreen.scratchPoint[1],
                          10, 8);
               }

               // The combo is increased after points are computed, so the first hit in a run earns
               // no bonus and the second earns one bonusPoints.
               GameLevelScreen.comboCount++;

               // drawHighlight draws the zone once in alternateColor and then puts the default
               // colour back.
               GameLevelScreen.highlightColor = GameLevelScreen.alternateColor;

               // Wraps to row 0 after the last row. updateZoneRound builds the next zone from
               // this cursor once ball.scored is set.
               if (GameLevelScreen.targetCursor < GameLevelScreen.shotTargetData.length - 1) {
                  GameLevelScreen.targetCursor++;
               }
               else {

                  GameLevelScreen.targetCursor = 0;
               }

               // scored makes updateZoneRound replace the zone before the next throw, and makes
               // onBounce skip the miss text for this ball.
               shot.scored = true;

               return;
            }
            case 3: {

               final int animKind = other.animation.animId;

               // 球仍在飞行、未反弹，且目标不在离场动画中
               if (shot.contact > 1 ||
                       shot.vz > 0 ||
                       animKind == 7 ||
                       animKind == 27) {
                  shot.active = false;

                  if (shot.contact == 1) {
                     shot.contact = 0;
                  }

                  return;
               }

               // hits stays 0 when the actor is not in any slot, so none of the hit-count cases
               // below apply.
               int hits = 0;

               // 获取命中次数
               for (int slot = 0; slot < GameLevelScreen.targetSlots.length; ++slot) {
                  if (GameLevelScreen.targetSlots[slot] != other) {
                     continue;
                  }
                  GameLevelScreen.targetHits[slot]++;
                  hits = GameLevelScreen.targetHits[slot];
                  break;
               }

               final Animation animation = other.animation;

               int points = GameLevelScreen.pointsPerHit;     // 基础分值
               projectActor(GameLevelScreen.scratchPoint, other);

               // A fast ball (ballSpeed at least 18500) adds fastHitBonus and knocks the target
               // down at once with animation 7 and vz 0, whatever its hit count.
               if (GameLevelScreen.ballSpeed >= 18500) {

                  points += GameLevelScreen.fastHitBonus;
                  // fastHits counts fast knock-downs; it is reset to 0 in startLevel for type 1.
                  GameLevelScreen.fastHits++;

                  // Only the first two hits show the extra text 12 above the points; a third fast
                  // hit shows the points alone.
                  switch (hits) {
                     case 1:
                     case 2:
                        TennisGame.queueMessage(TennisGame.getString(3, 12), TennisGame.menuFont, 0, GameLevelScreen.scratchPoint[0], GameLevelScreen.scratchPoint[1], 10, 0);
                        TennisGame.queueMessage(String.valueOf(points), TennisGame.menuFont, 1, GameLevelScreen.scratchPoint[0], GameLevelScreen.scratchPoint[1], 0xc, 8);
                        break;
                     case 3:
                        TennisGame.queueMessage(String.valueOf(points), TennisGame.menuFont, 1, GameLevelScreen.scratchPoint[0], GameLevelScreen.scratchPoint[1], 0xc, 0);
                        break;
                  }

                  animation.play(
                          GameLevelScreen.levelSprites,
                          7,
                          -1);

                  other.vz = 0;
               }
               else {

                  TennisGame.queueMessage(
                          String.valueOf(points),
                          TennisGame.menuFont, 1,
                          GameLevelScreen.scratchPoint[0],
                          GameLevelScreen.scratchPoint[1],
                          0xc, 0);
               }

               GameLevelScreen.score += points;

               // 命中后目标按球速后退
               final int pushBack = GameLevelScreen.ballSpeed * GameLevelScreen.pushBackFactor / 1000;
               other.setZ(other.posZ - pushBack);

               // A third hit knocks the target down even when the ball is slow.
               if (hits >= 3) {

                  animation.play(
                          GameLevelScreen.levelSprites,
                          7,
                          -1);

                  other.vz = 0;
               }

               // This runs after the knock-down checks, so a target just set to animation 7 keeps
               // it. Targets still standing step from animation 5 to 22 to 23 as they are hit.
               switch (animation.animId) {
                  case 5:

                     animation.play(GameLevelScreen.levelSprites, 22, 0);
                     break;
                  case 22:

                     animation.play(GameLevelScreen.levelSprites, 23, 0);
                     break;
               }

               showScoreEffect(
                       shot.screenPos[0],
                       shot.screenPos[1]);

               return;
            }
            case 4: {

               shot.scored = true;

               // 靶心命中
               final long dx = hitPos[0] - other.posX;
               // The board's centre sits at height boardRadius above the ground, so dy is measured
               // from there while dx is measured from the board's x.
               final long dy = hitPos[1] - GameLevelScreen.boardRadius;
               final int distance = TennisGame.integerSqrt((dx * dx + dy * dy), 13);

               // 落在靶外时收回到靶边缘
               if (distance > GameLevelScreen.boardRadius) {

                  // Scales the offset back onto the rim. With radius 600 and an offset of (800,
                  // 0), the distance is 800 and the point becomes posX + 600 at the centre height.
                  hitPos[0] = (int) (GameLevelScreen.boardRadius * dx / distance) + other.posX;
                  hitPos[1] = (int) (GameLevelScreen.boardRadius * dy / distance) + GameLevelScreen.boardRadius;
               }

               // Each ring is boardRadius / ringCount wide. Radius 600 with 6 rings gives 100, so
               // distance 250 is ring 2. Distances past the rim give 6 and are clamped to 5 below.
               // Ring 0 is the centre.
               GameLevelScreen.hitRing = distance / (GameLevelScreen.boardRadius / GameLevelScreen.ringCount);

               if (GameLevelScreen.hitRing > GameLevelScreen.ringCount - 1) {
                  GameLevelScreen.hitRing = GameLevelScreen.ringCount - 1;
               }

               // ringScores is indexed from the centre outwards, the same way hitRing is counted.
               final short ringScore = GameLevelScreen.ringScores[GameLevelScreen.hitRing];
               final int points = GameLevelScreen.pointsPerHit + ringScore;

               // drawFixedTarget waits for animation 1 to finish, then shows the board-hit
               // overlay.
               other.animation.play(GameLevelScreen.levelSprites, 1, -1);

               GameLevelScreen.hitPoint[0] = hitPos[0];
               GameLevelScreen.hitPoint[1] = hitPos[1];
               GameLevelScreen.hitPoint[2] = hitPos[2];

               GameLevelScreen.score += points;

               projectActor(GameLevelScreen.scratchPoint, other);
               // Ring 0 shows text 12; any other ring shows text 10 followed by ringCount -
               // hitRing, so with 6 rings the outermost shows 1 and the ring next to the centre
               // shows 5.
               if (GameLevelScreen.hitRing == 0) {
                  TennisGame.queueMessage(TennisGame.getString(3, 12), TennisGame.menuFont, 0, GameLevelScreen.scratchPoint[0], GameLevelScreen.scratchPoint[1], 0xd, 0);
               } else {
                  TennisGame.queueMessage(TennisGame.getString(3, 10) + " " + (GameLevelScreen.ringCount - GameLevelScreen.hitRing), TennisGame.menuFont, 0, GameLevelScreen.scratchPoint[0], GameLevelScreen.scratchPoint[1], 0xd, 0);
               }
               TennisGame.queueMessage(String.valueOf(points), TennisGame.menuFont, 1, GameLevelScreen.scratchPoint[0], GameLevelScreen.scratchPoint[1], 0xc, 8);

               final int x = other.posX;
               final int z = other.posZ;
               // Giving the same start and end stops the board where it was hit until
               // updateFixedRound builds the next one.
               other.setPath(x, z, x, z, 0, false);

               showScoreEffect(
                       shot.screenPos[0],
                       shot.screenPos[1]);

               // hitCount counts board hits only; computeFinalScore and drawResults divide
               // speedTotal by it.
               GameLevelScreen.hitCount++;

               return;
            }
            // The secondary target gives no points. It only shows the miss text and sets
            // secondaryHit, and only when the ball has not already scored on the board.
            case 5:

               if (shot.scored) {
                  break;
               }

               showScoreEffect(
                       shot.screenPos[0],
                       shot.screenPos[1]);
               projectActor(GameLevelScreen.scratchPoint, other);

               TennisGame.queueMessage(
                       TennisGame.getString(3, 11),
                       TennisGame.menuFont,
                       1,
                       GameLevelScreen.scratchPoint[0],
                       GameLevelScreen.scratchPoint[1],
                       12,
                       0);
               GameLevelScreen.secondaryHit = true;
               break;
         }

         return;
      }

      // Ring targets are registered in the player's colliders, so here shot is the ring target and
      // other is the actor of kind 0.
      if (shot.kind == 11) {
         if (other.kind != 0) {
            return;
         }

         // Before the round clock starts, which happens on the first key press in updatePathRound,
         // touches are ignored.
         if (GameLevelScreen.roundStartClock == -1) {

            return;
         }

         final int index = TennisGame.indexOfFrom(GameLevelScreen.roundTargets, shot, 0);
         projectActor(TennisGame.markerPos, shot);

         // Only the target at firstLiveIndex counts as correct; removeRingTarget then moves that
         // index on to the next number.
         if (index == GameLevelScreen.firstLiveIndex) {
            removeRingTarget(index);

            if (TennisGame.countNonNull(GameLevelScreen.roundTargets) != 0) {
               return;
            }
            // Once the last target is gone, roundEnded opens the end zone: drawEndZone changes its
            // colour and the kind-14 branch below starts to respond.
            GameLevelScreen.roundEnded = true;
         }
         else {
            // A wrong touch counts once. wrongTouch stays true until the player leaves that
            // target, as checked in updatePathRound, so standing on it adds no more misses.
            if (GameLevelScreen.wrongTouch) {
               return;
            }

            GameLevelScreen.wrongTouch = true;
            GameScreen.player.stopMotion();
            TennisGame.clearKeyState();
            GameLevelScreen.wrongTouchIndex = index;
            ++GameLevelScreen.missCount;
         }

      }
      else if (shot.kind == 14) {
         // The end zone reacts only after every ring target of the round has been touched in
         // order.
         if (other.kind != 0 || !GameLevelScreen.roundEnded) {
            return;
         }

         if (GameLevelScreen.roundIndex < GameLevelScreen.roundTable.length - 1) {
            // The next round keeps the player where they stand (move false), and startRound adds
            // the finished round's time to elapsedTotal.
            startRound(++GameLevelScreen.roundIndex, false);
            return;
         }

         // The last round does not go through startRound, so its time is added here, and
         // roundEndClock freezes the end-zone countdown.
         GameLevelScreen.outcome = 0;
         GameLevelScreen.roundEndClock = TennisGame.animTick;
         GameLevelScreen.elapsedTotal += TennisGame.animTick - GameLevelScreen.roundStartClock;
      }
   }

   /**
    * Performs one loading step chosen by the step number: the listed steps load scenes, sprites,
    * strings and sounds, and any other number collects garbage. It returns step + 1, or -1 when
    * the finishing block has built all images.
    */
   private static int loadStep(int step) {

      // Runs while Sprite.cacheCount() is below 3; outside career mode it also sets detailLevel to
      // 0, which picks the layer palettes below.
      if (Sprite.cacheCount() < 3) {
         Sprite.setCacheLimits(new int[]{50, 24, 32});

         if (!TennisGame.careerMode) {
            TennisGame.detailLevel = 0;
         }
      }

      switch (step) {
         case 3:

            break;
         case 5:
            GameScreen.unloadScene();

            // Only type 3 picks its scene per sub-level from levelSceneIds. All other types use
            // scene 1.
            GameScreen.sceneId = GameLevelScreen.levelType == 3 ? levelSceneIds[GameLevelScreen.levelIndex] : 1;
            GameScreen.loadScene(GameScreen.sceneId, 3);

            break;
         case 7:

            GameScreen.layers[0] = TennisGame.loadSprite("/s1", true, 7, true);
            GameScreen.layers[0].applyColors(GameScreen.layerPalette(TennisGame.detailLevel, GameScreen.sceneId), -1, null);
            break;
         case 9:

            // Type 3 has no second layer; the finishing block skips it for the same reason.
            if (GameLevelScreen.levelType == 3) {
               break;
            }
            GameScreen.layers[1] = TennisGame.loadSprite("/s2", true, 0, true);
            GameScreen.layers[1].applyColors(GameScreen.layerPalette(TennisGame.detailLevel, GameScreen.sceneId), -1, null);
            break;
         case 11:

            // Only type 0 loads the course sprite, and only type 0 builds its images at the end.
            if (GameLevelScreen.levelType != 0) {
               break;
            }
            GameScreen.courseSprite = TennisGame.loadSprite("/s0", false, 2, true);
            break;
         case 13:

            GameScreen.skySprite = TennisGame.loadSprite("/s0", false, 3, true);
            GameScreen.skySprite.setPalette(GameScreen.sceneId);
            break;
         case 15:
            if (GameLevelScreen.levelType != 3) {
               GameScreen.crowdSprite = TennisGame.loadSprite("/s0", false, 4, true);
               GameScreen.crowdSprite.setRegion(0, 0, -1, -1);
               GameScreen.crowdSprite.prepare();
            }
            break;
         // tickLoading also calls steps 17 and 19 directly while these resources are missing, so
         // the null checks stop them from being loaded twice.
         case 17:

            if (GameLevelScreen.levelSprites == null) {
               GameLevelScreen.levelSprites = TennisGame.loadSprite("/s6", true, 0, true);
            }
            break;
         case 19:

            if (TennisGame.stringTables[3] == null) {
               TennisGame.loadResources("/s6", true);
               TennisGame.loadStrings(
                       3,
                       TennisGame.readEntry(1, null),
                       TennisGame.readEntry(2, null));
               TennisGame.closeResources();
            }

            // String table 2 is only needed while loading; the finishing block unloads it again.
            if (TennisGame.stringTables[2] == null) {
               TennisGame.loadResources("/d1", false);
               TennisGame.loadStrings(
                       2,
                       TennisGame.readEntry(1, null),
                       TennisGame.readEntry(2, null));
               TennisGame.closeResources();
            }
            break;
         case 21:

            TennisGame.unloadSounds();
            TennisGame.loadSounds();
            break;
         default:

            TennisGame.collectGarbage();
            break;
      }

      // 全部步骤完成且加载画面已显示足够久
      if (step > 22 && System.currentTimeMillis() - TennisGame.startTime > 3000L) {
         TennisGame.splashImage = null;
         GameScreen.layers[0].buildImages(0);

         if (GameLevelScreen.levelType != 3) {
            GameScreen.layers[1].buildImages(0);
         }

         GameScreen.skySprite.buildImages(0);
         TennisGame.unloadStrings(2);
         GameLevelScreen.levelSprites.buildImages(1);

         if (GameLevelScreen.levelType == 0) {
            GameScreen.courseSprite.buildImages(1);
         }

         TennisGame.iconSprite.buildImages(1);
         return -1;
      }

      step++;

      return step;
   }

   /**
    * Puts the ball back into play for a fixed-target serve and sets phase 2, where
    * updateFixedRound follows its bounces. The serve's launch speed is added to speedTotal before
    * onStroke measures the ball again.
    */
   public final void onServe() {

      GameScreen.player.followBall();
      GameScreen.ball.launch();
      TennisGame.addToPool(GameScreen.actors, GameScreen.ball);
      GameLevelScreen.phase = 2;

      GameLevelScreen.ballSpeed = Actor.magnitude(
              GameScreen.ball.vx,
              GameScreen.ball.vy,
              GameScreen.ball.vz, 12);

      // Adds the ball's launch speed scaled by 36/10000; a ballSpeed of 20000 adds 72.
      GameLevelScreen.speedTotal += GameLevelScreen.ballSpeed * 36 / 10000;
      onStroke(GameScreen.player);
      // onSwingEnd stops aiming and the player, closing the serve.
      onSwingEnd(GameScreen.player);
   }

   public final void onSwingEnd(final Player player) {

      GameScreen.stopAiming();
      GameScreen.player.stop();
   }

   // 渲染当前小关的帧
   private static void drawLevelFrame() {

      if (GameScreen.background != null) {

         TennisGame.graphics
                 .drawImage(
                         GameScreen.background,
                         -GameScreen.viewX,
                         -GameScreen.viewY,
                         0);
      }

      switch (GameLevelScreen.levelType) {

         case 0:

            drawFixedTarget();

            if (GameLevelScreen.secondaryTarget != null) {

               GameLevelScreen.secondaryTarget.draw();
            }
            break;
         case 1:
            for (int slot = 0; slot < GameLevelScreen.targetSlots.length; ++slot) {
               if (GameLevelScreen.targetSlots[slot] != null) {
                  GameLevelScreen.targetSlots[slot].draw();
               }
            }
            break;
         case 2:
         case 4:

            GameLevelScreen.drawHighlight();

      }

      if (GameLevelScreen.levelType != 3) {
         // 球在远处时先画球再画场景
         if (GameScreen.ball.posZ <= GameScreen.NET_Z) {

            GameLevelScreen.drawBalls();
            GameScreen.drawNet();

         }else {
             GameScreen.drawNet();
             GameLevelScreen.drawBalls();
         }
         GameScreen.ball.drawMarker();

      }
      else {

         // Type 3 has no ball; the end zone is drawn before the ring targets, so the numbers
         // appear above it.
         GameScreen.drawNet();
         GameLevelScreen.drawEndZone();
         GameLevelScreen.drawRingTargets();
      }

      // The player is updated during drawing, so player movement also advances on overlay frames
      // where this method is called.
      GameScreen.player.update();
      GameScreen.player.draw();

      if (GameLevelScreen.topBarVisible) {

         GameLevelScreen.drawTopBar();
      }
   }

   /**
    * Opens the intro as a mode-2 message showing the first page, with a 1000-tick duration so that
    * key presses rather than time move the pages on.
    */
   private static void startIntro() {

      final String firstLine;
      GameLevelScreen.showMessage(firstLine = TennisGame.getString(3, GameLevelScreen.messageKeys[0]), 1000, TennisGame.smallFont, 0, 3, 0x3a, 2);
      GameLevelScreen.messageSize[1] = 0;
      // -1 makes the pre-increment in nextIntroMessage land on page 0, which recomputes the box
      // height and soft keys for that page.
      GameLevelScreen.messageLineIndex = -1;

      nextIntroMessage();
   }

   /**
    * Shows the next intro page and resizes the box for it. Past the last page it sets mode 3, so
    * updateMessage closes the message on its next call.
    */
   private static void nextIntroMessage() {

      ++GameLevelScreen.messageLineIndex;

      if (GameLevelScreen.messageKeys.length > GameLevelScreen.messageLineIndex) {
         GameLevelScreen.messageText = TennisGame.getString(3, GameLevelScreen.messageKeys[GameLevelScreen.messageLineIndex]);
         TennisGame.smallFont.wrap(GameLevelScreen.messageText, 120);
         // The box is at least 29 pixels high: 3 lines of 8 pixels give 24, which is raised to 29.
         GameLevelScreen.messageSize[0] = Math.max(Sprite.lineCount * TennisGame.smallFont.getLineHeight(), 29);
         GameLevelScreen.softKeyBarShown = true;
         GameLevelScreen.leftSoftKey = -1;
         GameLevelScreen.rightSoftKey = 2;

         // The last page shows right soft key 3 instead of 2.
         if (GameLevelScreen.messageKeys.length - 1 == GameLevelScreen.messageLineIndex) {
            GameLevelScreen.rightSoftKey = 3;
         }
      }
      else {
         GameLevelScreen.messageParams[3] = 3;
      }
   }

   /**
    * Draws the current ball only while it is in the actor list, then draws the other balls still
    * in flight among the first 12 actor slots.
    */
   private static void drawBalls() {

      if (TennisGame.indexOfFrom(GameScreen.actors, GameScreen.ball, 0) >= 0) {
         GameScreen.ball.update();
         GameScreen.ball.draw();
         GameScreen.ball.drawShadow();
      }

      for (int i = 0; i < 12; ++i) {

         final Actor target = GameScreen.actors[i];
         if (target != null && (target.kind == 6 ||
                 target.kind == 10) &&
                 target != GameScreen.ball) {

            target.update();
            target.draw();
            target.drawShadow();

            // Old balls stay drawn until their age passes 72. obtainBall uses the same age
            // to reuse the current ball.
            if (target.age > 72) {
               TennisGame.removeFromPool(GameScreen.actors, target);
            }
         }
      }
   }

   /**
    * Per-frame entry point. It returns 36 on normal frames, 5 for an unknown type, and the other
    * codes from the results and pause branches. It runs the state machine, then redraws the scene,
    * effects, banner and soft keys according to the state.
    */
   public final int updateLevel() {

      int op = 36;

      // keyBuffer values 56 and 57 set the outcome directly to a pass or a fail.
      switch (TennisGame.keyBuffer) {

         case 56:

            GameLevelScreen.outcome = 0;
            break;
         case 57:

            GameLevelScreen.outcome = 1;
            break;
      }

      switch (GameLevelScreen.state) {
         case 0:

            // Nothing runs until ready is set, which setLevelType does.
            if (!TennisGame.ready) {
               break;
            }

            // The prompt sets introRequested; startIntro then switches to state 2, so play waits
            // until the intro pages are closed.
            if (GameLevelScreen.introRequested) {

               GameLevelScreen.rightSoftKey = 2;
               GameLevelScreen.leftSoftKey = -1;
               GameLevelScreen.softKeyBarShown = true;
               GameLevelScreen.startIntro();

               break;
            }

            // An outcome set during play first shows the pass or fail banner below in state 2.
            // When that banner times out, endMessage returns to state 0 and this branch moves to
            // results on the next frame.
            if (GameLevelScreen.outcome != -1) {

               GameScreen.player.setPose(-1, 0);
               GameScreen.player.stopMotion();
               TennisGame.clearKeyState();

               GameLevelScreen.endClock = TennisGame.animTick;
               GameLevelScreen.state = 3;

               TennisGame.redraw = true;
               // Fixed-target and moving-target drills get their totals here; the other types get
               // their finalScore in drawResults.
               GameLevelScreen.finalScore = GameLevelScreen.computeFinalScore();

               // Score roll-up: rollUpRemaining starts at the full target score and drops by
               // rollUpStep on every drawn results frame. 1250 needs 7 frames. Only types 0 and
               // 1 get a nonzero value here. For types 2, 3 and 4, drawResults sets finalScore
               // itself, so they start with nothing left to roll.
               GameLevelScreen.rollUpRemaining = GameLevelScreen.finalScore;
               GameLevelScreen.rollUpStep = 200;
               // bestScore is read before drawResults raises levelBestScores. The record flash and
               // the best value shown during the roll-up therefore use the old best.
               GameLevelScreen.bestScore = GameLevelScreen.levelBestScores[GameLevelScreen.levelIndex];

               // The results frame is not drawn on this tick; state 3 draws it from the next call
               // on.
               return 36;
            }

            // Camera and world move before the round logic, so the round sees this frame's
            // positions and collisions.
            GameScreen.updateCamera();
            GameScreen.updateWorld();

            switch (GameLevelScreen.levelType) {

               case 0:

                  GameLevelScreen.updateFixedRound();
                  break;
               case 1:

                  GameLevelScreen.updateMovingRound();
                  break;
               case 2:
               case 4:

                  GameLevelScreen.updateZoneRound();
                  break;
               case 3:

                  GameLevelScreen.updatePathRound();
                  break;
               default:

                  op = 5;
                  break;
            }

            if (GameLevelScreen.outcome == 0) {
               GameLevelScreen.showMessage(TennisGame.getString(3, 14), 36, TennisGame.menuFont, 0, 3, 0x3a, 0);
               GameScreen.player.stopMotion();
               TennisGame.clearKeyState();

            }
            else if (GameLevelScreen.outcome == 1) {
               GameLevelScreen.showMessage(TennisGame.getString(3, 25), 36, TennisGame.titleFont, 0, 3, 0x3a, 0);
               GameScreen.player.stopMotion();
               TennisGame.clearKeyState();
            }

            // Mask 0x10000 in keyState or a pause request opens the pause menu, which saves state
            // 0 for endMessage to restore.
            if ((TennisGame.keyState & 0x10000) != 0 || TennisGame.pauseRequested()) {
               GameLevelScreen.pauseLevel();
            }

            break;

         case 2:

            // The frozen scene is redrawn under the message unless GameScreen reports it is busy.
            if (!GameScreen.isBusy()) {
               drawLevelFrame();
            }
            op = runMessageState();
            break;

         case 3:

            // Career drills skip the results screen: a pass records progress and applies gains,
            // and the event is finished and the level released at once.
            if (TennisGame.careerMode) {
               if (GameLevelScreen.outcome == 0) {

                  GameLevelScreen.recordLevelProgress();
                  TennisGame.addDrillGains(levelType, levelIndex);
               }
               TennisGame.finishCareerEvent(true);
               TennisGame.delay(250);
               resetLevelState();

               return 23;
            }

            // The fail screen is drawn only on a redraw frame. drawResults runs on every frame so
            // the roll-up and the record flash can animate.
            if (TennisGame.redraw && GameLevelScreen.outcome == 1) {

               final String failTitle = TennisGame.getString(3, 0x19);
               final String failHint = TennisGame.getString(3, 0x1a);
               TennisGame.drawTitledScreen("", 5, 4);
               TennisGame.graphics.setColor(5723991);
               final int titleWidth = TennisGame.titleFont.stringWidth(failTitle);
               TennisGame.graphics.fillRect((128 - titleWidth - 14 >> 1), 24, titleWidth + 14, 18);
               TennisGame.titleFont.setPalette(0);
               TennisGame.titleFont.drawString(TennisGame.graphics, failTitle, 0x40, 0x21, 3);
               TennisGame.graphics.fillRect(0, 0x4a, 128, 9);
               TennisGame.menuFont.printText(TennisGame.graphics, failHint, 0x40, 0x4c, 17);
            }
            else if (GameLevelScreen.outcome == 0) {

               drawResults();
            }

            // Key mask 0x8000 leaves the drill: a pass is recorded first, and outside career mode
            // the record is saved before the level is released.
            if ((TennisGame.keyState & 0x8000) != 0) {

               op = 8;
               TennisGame.startLoading(29);

               if (GameLevelScreen.outcome == 0) {

                  recordLevelProgress();
               }

               if (!TennisGame.careerMode) {
                  TennisGame.accessRecord(true, 7 + levelType);
               }

               GameLevelScreen.resetLevelState();
            }
            else if ((TennisGame.keyState & 0x14020) != 0) {

               // A key in mask 0x14020 continues: after the last sub-level it leaves like the key
               // above, after another pass it goes on to the next sub-level, and after a fail it
               // restarts the same one.
               op = 35;

               if (GameLevelScreen.outcome == 0) {

                  if (GameLevelScreen.levelIndex == GameLevelScreen.levelCount - 1) {
                     op = 8;

                     TennisGame.startLoading(29);
                     GameLevelScreen.resetLevelState();
                  }
                  else {

                     // Progress must be recorded first: setLevelIndex clamps to unlockedLevel.
                     // With unlockedLevel 1 at index 1, recording makes it 2 and index 2 is
                     // accepted; in the other order the index would stay at 1.
                     GameLevelScreen.recordLevelProgress();
                     GameLevelScreen.setLevelIndex((byte) (GameLevelScreen.levelIndex + 1));
                  }

               }
               else if (GameLevelScreen.outcome == 1) {

                  // Passing the same index again resets the prompt flags, so sub-level 0 shows its
                  // prompt once more.
                  GameLevelScreen.setLevelIndex(GameLevelScreen.levelIndex);
               }

               if (!TennisGame.careerMode) {
                  TennisGame.accessRecord(true, 7 + levelType);
               }
            }

            break;

         case 4:

            // Loading ticks only while ready is set; tickLoading returns -1 and sets state 0 when
            // done.
            if (TennisGame.ready) {
               tickLoading();
            }
            break;

      }

      if (GameLevelScreen.state == 0 ||
              GameLevelScreen.state == 4) {

         GameLevelScreen.drawLevelFrame();
         if (GameLevelScreen.scoreEffect != null &&
                 GameLevelScreen.scoreEffect.sprite != null &&
                 !GameLevelScreen.scoreEffect.finished) {
            GameLevelScreen.scoreEffect.drawAt(GameLevelScreen.scoreEffectX, GameLevelScreen.scoreEffectY);
         }
         TennisGame.drawMessages();
      }

      // While ready is off and no overlay is running, the banner is drawn from the last message's
      // position and size.
      if (!TennisGame.ready &&
              GameLevelScreen.state != 2) {
         TennisGame.drawBanner(
                 GameLevelScreen.messageParams[1] - (GameLevelScreen.messageSize[0] >> 1),
                 GameLevelScreen.messageSize[0],
                 GameLevelScreen.messageSize[2],
                 GameLevelScreen.messageSize[1],
                 GameLevelScreen.messageDone);
      }

      // rightSoftKey 30 marks no soft keys. They still show during unpaused play once the top bar
      // is on.
      if (GameLevelScreen.state != 3 &&
              (GameLevelScreen.state != 2 &&
                      TennisGame.ready &&
                      GameLevelScreen.outcome == -1 &&
                      GameLevelScreen.topBarVisible ||
                      GameLevelScreen.rightSoftKey != 30)) {
         TennisGame.drawMenuLabels(GameLevelScreen.leftSoftKey, GameLevelScreen.rightSoftKey, GameLevelScreen.softKeyBarShown);
      }

      return op;
   }

   /**
    * Picks a row of a weighted table and writes a point in it to pPos as x, 0, z. Weights are
    * summed row by row against a roll from 1 to 100. With weights 30, 50 and 20, a roll of 65
    * passes 30 and stops at the running sum 80, which gives row 1.
    */
   private static int pickWeightedSpot(
           int[] pPos,
           short[][] pTable,
           boolean randomPoint) {

      // 按概率权重选择一行
      int roll = TennisGame.randomBetween(1, 100);
      int sum = 0;
      int row;

      for (row = 0; row < pTable.length; ++row) {

         sum += pTable[row][0];
         if (roll <= sum) {
            break;
         }
      }

      // 在区域内随机取点，否则取区域中心
      if (randomPoint) {

         // randomBetween gets the row's x1..x2 and z1..z2 ranges, so the point lies inside the
         // box.
         pPos[0] = TennisGame.randomBetween(pTable[row][1], pTable[row][3]);
         pPos[1] = 0;
         pPos[2] = TennisGame.randomBetween(pTable[row][2], pTable[row][4]);
      }
      else {

         // Shift binds looser than +, so this is (x1 + x2) >> 1, the centre of the row's box; 1000
         // and 3000 give 2000. With randomPoint false, every row therefore stands for one fixed
         // spot.
         pPos[0] = pTable[row][1]
                 + pTable[row][3] >> 1;
         pPos[1] = 0;
         pPos[2] = pTable[row][2]
                 + pTable[row][4] >> 1;
      }

      return row;
   }

   /**
    * Places the ball at the launch point and aims it at target with a random speed. With reset
    * set, it also returns the player to a neutral pose and has the match track the player before
    * the ball is launched into the actor list.
    */
   private static void throwBall(final int[] target, final boolean reset) {

      GameScreen.ball.setX(GameLevelScreen.launchParams[3]);
      GameScreen.ball.setY(GameLevelScreen.launchParams[4]);
      GameScreen.ball.setZ(GameLevelScreen.launchParams[5]);

      // Every throw starts at launchParams[3..5] with a speed drawn from launchParams[1]..[2].
      final int speed = TennisGame.randomBetween(GameLevelScreen.launchParams[1], GameLevelScreen.launchParams[2]);
      // aimAt writes the velocity into scratchVector, and only the first three slots are copied to
      // the ball.
      GameScreen.ball.aimAt(
              GameLevelScreen.scratchVector,
              target,
              speed);

      GameScreen.ball.vx = GameLevelScreen.scratchVector[0];
      GameScreen.ball.vy = GameLevelScreen.scratchVector[1];
      GameScreen.ball.vz = GameLevelScreen.scratchVector[2];

      if (reset) {

         GameScreen.player.setPose(-1, 0);
         TennisGame.match.track(GameScreen.player);
         GameScreen.refreshView();
      }

      GameScreen.ball.launch();

      // Bounces and contact are cleared after launch, so onBounce's count and onCollision's
      // first-contact checks start fresh for this throw.
      GameScreen.ball.bounces = 0;
      GameScreen.ball.contact = 0;

      TennisGame.addToPool(GameScreen.actors, GameScreen.ball);

      // startTick opens the response window that updateZoneRound and updateMovingRound check
      // against launchParams[0].
      GameLevelScreen.startTick = TennisGame.animTick;
   }

   /**
    * Draws a header box: one line along the top and one along the bottom in the frame colour, with
    * the fill between them height - 2 pixels tall.
    */
   private static void drawRect(
           final int x,
           final int y,
           final int width,
           final int height) {

      TennisGame.graphics.setColor(10003877);
      TennisGame.graphics.drawLine(x, y, x + width - 1, y);
      TennisGame.graphics.drawLine(
              x,
              y + height - 1,
              x + width - 1,
              y + height - 1);
      TennisGame.fillRect(1738215, x, y + 1, width, height - 2);
   }

   /**
    * Draws a titled table 72 pixels wide at x 28, centred on the 128-pixel screen, and returns the
    * y just below it so calls can be stacked. A row whose value is empty has its label centred;
    * otherwise label and value are drawn side by side as one centred pair.
    */
   private static int drawStatTable(
           int top,
           final int gap,
           final String title,
           final int tColor,
           final String[] labels,
           final int[] lColors,
           final String[] values,
           final int[] vColors) {
      int rowY = top;
      final int headerHeight = TennisGame.smallFont.frameHeight(0) + 2;
      final int titleY = top + (headerHeight >> 1);

      // 标题框
      drawRect(28, top, 72, headerHeight);

      // 标题
      TennisGame.smallFont.setPalette(tColor);
      TennisGame.smallFont.drawString(TennisGame.graphics, title, 0x40, titleY, 3);
      int y = rowY + headerHeight;
      final int lineHeight = TennisGame.smallFont.frameHeight(0) - 1;
      TennisGame.graphics.setColor(5723991);
      // The background covers every row at lineHeight + 1 pixels each, plus one pixel, matching
      // the y advance in the loop.
      TennisGame.graphics.fillRect(28, y, 72, (1 + lineHeight) * labels.length + 1);

      for (int row = 0; row < labels.length; ++row) {
         final int labelWidth = TennisGame.smallFont.stringWidth(labels[row]);
         final int valueWidth = TennisGame.smallFont.stringWidth(values[row]);
         y += 1;
         rowY = y + (lineHeight >> 1);

         // 当前行没有数值，标签居中
         if (valueWidth == 0) {

            TennisGame.smallFont.setPalette(lColors[row]);
            TennisGame.smallFont.drawString(TennisGame.graphics, labels[row], 0x40, rowY, 3);

         }
         else {

            // Centres label and value as one block: a label 30 wide and a value 20 wide give
            // labelX (128 - 50) >> 1 = 39, and the value starts at 39 + 30 + gap.
            final int labelX = 128 - labelWidth - valueWidth >> 1;
            final int valueX = labelX + labelWidth + gap;
            TennisGame.smallFont.setPalette(lColors[row]);
            TennisGame.smallFont.drawString(TennisGame.graphics, labels[row], labelX, rowY, 6);
            TennisGame.smallFont.setPalette(vColors[row]);
            TennisGame.smallFont.drawString(TennisGame.graphics, values[row], valueX, rowY, 6);
         }

         // Adds the rest of the line height, so each row takes lineHeight + 1 pixels even when
         // lineHeight is odd.
         y = rowY + (lineHeight - (lineHeight >> 1));
      }

      TennisGame.smallFont.setPalette(0);

      return y + 1;
   }

   /**
    * Clamps at 0 instead of going negative, so the shown value finalScore - remaining stops
    * exactly at finalScore.
    */
   private static int tickRollUp() {

      if (GameLevelScreen.rollUpRemaining < GameLevelScreen.rollUpStep) {

         GameLevelScreen.rollUpRemaining = 0;

      }
      else {
         GameLevelScreen.rollUpRemaining -= GameLevelScreen.rollUpStep;
      }

      return GameLevelScreen.rollUpRemaining;
   }

   /**
    * Only types 0 and 1 compute a total here. Type 0 adds a speed bonus, type 1 adds a time bonus
    * that shrinks with the duration, and other types return 0.
    */
   private static int computeFinalScore() {

      switch (levelType) {

         case 0: {
            int bonus;

            if (hitCount == 0) {
               bonus = 0;
            } else {
               // Average launch value per target hit times speedBonusFactor. speedTotal grows on
               // every launch, but hitCount grows only on hits of the kind-4 target. With no hits
               // the bonus is 0, which avoids a division by zero.
               bonus = (speedTotal / hitCount) * speedBonusFactor;
            }

            return score + bonus;
         }

         case 1: {

            // Ticks to whole seconds at 12 per second: 360 ticks give 30 seconds.
            final int duration = (endClock - startClock) * 1000 / 12 / 1000;

            // With bonusBase 500, bonusFactor 10 and 30 seconds the bonus is 200; at 60 seconds it
            // would be -100 and is clamped to 0.
            int timeBonus = bonusBase - bonusFactor * duration;

            if (timeBonus < 0) {
               timeBonus = 0;
            }

            return score + timeBonus;
         }

         default:
            return 0;
      }
   }

   /**
    * Draws the results on every frame while state 3 lasts. Each type draws its stat tables and
    * sets finalScore where computeFinalScore did not; then the sub-level best is raised and a
    * footer shows the next sub-level or the best result. tickRollUp is called once per frame from
    * inside the table values, which drives the roll-up.
    */
   private static void drawResults() {

      final String statsTitle = TennisGame.getString(3, 14);
      final String nextTitle = TennisGame.getString(3, 15);
      final String levelTitle = TennisGame.getString(3, 13);

      final String noValue = TennisGame.getString(3, 20);

      int footerHeight = 20;
      int y = 96;

      if (TennisGame.redraw) {
         // The titled background is drawn only on the first results frame; the tables are drawn
         // over it on every frame.
         TennisGame.drawTitledScreen(statsTitle, 1, 9);
      }

      switch (GameLevelScreen.levelType) {

         case 0: {
            int nextY = drawStatTable(
                    9,
                    1,
                    TennisGame.getString(3, 18),
                    0,
                    new String[]{String.valueOf(score)},
                    new int[]{1},
                    new String[]{noValue},
                    new int[]{0});

            int avgSpeed;

            if (hitCount == 0) {
               avgSpeed = 0;
            } else {
               avgSpeed = speedTotal / hitCount;
            }

            int bonus = avgSpeed * speedBonusFactor;

            // 按英里显示时换算
            if (TennisGame.options[4] == 0) {
               // A bonus of 1609 becomes 1000.
               bonus = bonus * 1000 / 1609;
            }

            nextY = drawStatTable(nextY + 0, 1,
                    TennisGame.getString(3, 23),
                    0,
                    new String[]{avgSpeed + "", "+" + bonus},
                    new int[]{1, 1},
                    new String[]{TennisGame.getString(3, TennisGame.options[4] == 1 ? 19 : 21),
                            noValue},
                    new int[]{0, 0});

            drawStatTable(nextY + 0, 1,
                    TennisGame.getString(3, 17),
                    0,
                    new String[]{String.valueOf(finalScore - tickRollUp())},
                    new int[]{1},
                    new String[]{noValue},
                    new int[]{0});

            // Each type sets where its footer box starts and how tall it is, depending on how many
            // tables it drew above.
            y = 86;
            footerHeight = 17;

            break;
         }

         case 1: {
            int nextY = drawStatTable(
                    9,
                    1,
                    TennisGame.getString(3, 18),
                    0,
                    new String[]{score + ""},
                    new int[]{1},
                    new String[]{noValue},
                    new int[]{0});

            final int seconds = (GameLevelScreen.endClock - GameLevelScreen.startClock) * 1000 / 12 / 1000;
            int timeBonus;
            if ((timeBonus = GameLevelScreen.bonusBase - GameLevelScreen.bonusFactor * seconds) < 0) {
               timeBonus = 0;
            }
            final String minutesText = TennisGame.padNumber(seconds / 60, 2);
            final String secondsText = TennisGame.padNumber(seconds % 60, 2);

            nextY = drawStatTable(nextY + 0, 1,
                    TennisGame.getString(3, 22),
                    0,
                    new String[]{minutesText + " : ",
                            "+" + timeBonus},
                    new int[]{1, 1},
                    new String[]{secondsText,
                            noValue},
                    new int[]{1, 0});

            drawStatTable(nextY + 0, 1,
                    TennisGame.getString(3, 17),
                    0,
                    new String[]{String.valueOf(finalScore - tickRollUp())},
                    new int[]{1},
                    new String[]{noValue},
                    new int[]{1});

            y = 87;
            footerHeight = 17;

            break;
         }

         case 2:
         case 4: {
            final String clearedText = TennisGame.getString(3, 16);
            TennisGame.graphics.setColor(5723991);

            final int textWidth = TennisGame.smallFont.stringWidth(clearedText);
            TennisGame.graphics.fillRect((128 - textWidth - 14 >> 1), 21, textWidth + 14, 18);
            TennisGame.smallFont.drawString(TennisGame.graphics, clearedText, 0x40, 30, 3);
            // Zone drills score just their accumulated points, floored at 0 below.
            GameLevelScreen.finalScore = GameLevelScreen.score + 0;

            footerHeight = 40;
            y = 55;

            if (GameLevelScreen.finalScore < 0) {
               GameLevelScreen.finalScore = 0;
            }

            break;
         }
         case 3: {
            // Each wrong touch costs 3 seconds; this value feeds both the shown penalty and the
            // final time.
            final int missPenalty = GameLevelScreen.missCount * 3;

            final String timeHeader = TennisGame.getString(3, 56);
            final String missHeader = TennisGame.getString(3, 59);
            final String rankHeader = TennisGame.getString(3, 57);
            String rankText = TennisGame.getString(3, 54);

            if (missPenalty == 1) {
               rankText = TennisGame.getString(3, 55);
            } else if (missPenalty == 0) {
               rankText = TennisGame.getString(3, 53);
            }

            int nextY = drawStatTable(
                    9,
                    1,
                    timeHeader,
                    0,
                    new String[] {
                            formatTime(elapsedTotal)
                    },
                    new int[] { 1 },
                    new String[] { "" },
                    new int[] { 0 });

            nextY = drawStatTable(nextY + 0, 1,
                    missHeader,
                    0,
                    new String[] {
                            String.valueOf(missCount),
                            "+" + missPenalty
                    },
                    new int[] { 1, 1 },
                    new String[] {
                            "",
                            rankText
                    },
                    new int[] { 0, 0 });

            drawStatTable(nextY + 0, 1,
                    rankHeader,
                    0,
                    new String[] { formatTime(elapsedTotal + missPenalty * 1000 * 12 / 1000) },
                    new int[] { 1 },
                    new String[] { "" },
                    new int[] { 1 });

            // Turns the finishing time into a score where bigger is better. For 600 ticks and 2
            // misses (6 s, 72 ticks) this gives 120000 - 672 = 119328. levelBestScores keeps the
            // maximum, and the best-time footer converts it back with 120000 minus the stored
            // value.
            GameLevelScreen.finalScore = 120000 - (elapsedTotal + missPenalty * 1000 * 12 / 1000);
            y = 89;
            footerHeight = 17;

            break;
         }

         default:
            break;

      }

      // Runs on every results frame; finalScore is already final by now, so the best value settles
      // after the first frame.
      levelBestScores[levelIndex] = Math.max(levelBestScores[levelIndex], finalScore);
      String footerHeader = null;
      String footerValue = null;
      String bestHeader;
      String bestValue;

      // When this was the highest unlocked sub-level below 4, the footer names the next one.
      // Titles count from 1, so with unlockedLevel 1 the footer names sub-level 3. Outside career
      // mode recordLevelProgress has not run yet, which keeps this check true for a fresh win.
      if (unlockedLevel < 4 && levelIndex == unlockedLevel) {

         bestHeader = levelTitle + " " + (unlockedLevel + 2);
         bestValue = nextTitle;

      }
      else if (levelType == 3) {

         bestHeader = TennisGame.getString(3, 58);
         // Type 3 stores 120000 minus the time, so subtracting again gives back the best time for
         // formatTime.
         bestValue = formatTime(120000 - levelBestScores[GameLevelScreen.levelIndex]);

      }
      else {

         bestHeader = TennisGame.getString(3, 52);
         // During the roll-up the old best is shown; once it reaches 0 the raised best appears.
         bestValue = String.valueOf((rollUpRemaining > 0) ? bestScore : levelBestScores[levelIndex]);

      }

      if (levelType == 2 || levelType == 4) {

         footerHeader = TennisGame.getString(3, 17);
         footerValue = String.valueOf(finalScore);
      }

      // 创造新纪录时边框闪烁
      int frameColor = 10003877;
      // After the roll-up, the frame colour alternates on even ticks while finalScore beats the
      // best read before this result.
      if (rollUpRemaining <= 0 && TennisGame.animTick % 2 == 0 && bestScore < finalScore) {
         frameColor = 16773120;
      }

      TennisGame.fillRect(frameColor, 13, y - 1, 102, footerHeight + 2);
      TennisGame.fillRect(5723991, 14, y, 100, footerHeight);

      // Without a second value the footer has one header and value pair; types 2 and 4 get two
      // pairs split by a dividing line.
      if (footerHeader == null) {

         TennisGame.smallFont.setPalette(1);
         TennisGame.smallFont.drawString(TennisGame.graphics, bestValue, 0x0040, y + (footerHeight / 4) + 3 + 2, 17);
         TennisGame.smallFont.setPalette(0);
         TennisGame.smallFont.drawString(TennisGame.graphics, bestHeader, 0x0040, y + (footerHeight / 2) - 3 + 2, 33);
      }
      else {

         TennisGame.smallFont.setPalette(1);
         TennisGame.smallFont.drawString(TennisGame.graphics, bestValue, 0x0040, y + (footerHeight * 3 / 4) + 3 + 1, 17);
         TennisGame.smallFont.drawString(TennisGame.graphics, footerValue, 0x0040, y + (footerHeight / 4) + 3, 17);
         TennisGame.smallFont.setPalette(0);
         TennisGame.smallFont.drawString(TennisGame.graphics, bestHeader, 0x0040, y + (footerHeight * 3 / 4) - 3 + 1, 33);
         TennisGame.smallFont.drawString(TennisGame.graphics, footerHeader, 0x0040, y + (footerHeight / 4) - 3, 33);
         TennisGame.graphics.setColor(10003877);
         TennisGame.graphics.drawLine(24, y + (footerHeight / 2), 104, y + (footerHeight / 2));
      }

      // Clearing redraw keeps the titled background from being redrawn over the tables on later
      // frames.
      TennisGame.redraw = false;
   }

   /**
    * Formats a tick count as minutes and seconds: 1500 ticks are 125 seconds, shown as 02 : 05.
    */
   private static String formatTime(final int ticks) {

      final int totalSeconds = ticks * 1000 / 12 / 1000;
      return TennisGame.padNumber(totalSeconds / 60, 2) + " : " + TennisGame.padNumber(totalSeconds % 60, 2);
   }

   /**
    * Per-frame logic of a ring-course round. It starts the clock on the first key press, restarts
    * the round on a timeout and lets the player move. After a wrong touch it clears the marker
    * once the player has left that target.
    */
   private static void updatePathRound() {

      if (GameLevelScreen.roundStartClock == -1) {
         // 玩家第一次按键后才开始计时
         if (TennisGame.keyState == 0) {

            controlPlayer(false);
            return;
         }
         else {

            GameLevelScreen.roundStartClock = TennisGame.animTick;
         }
      }

      // timeLeft is in ticks: a limit of 360 ticks and 100 ticks since the start leave 260.
      final int timeLeft = GameLevelScreen.roundTimeLimit - (TennisGame.animTick - GameLevelScreen.roundStartClock);

      if (timeLeft <= 0) {

         // Removes every target not yet touched, so the restarted round builds a fresh set.
         for (int i = GameLevelScreen.firstLiveIndex; i < GameLevelScreen.roundTargets.length; ++i) {

            removeRingTarget(i);
         }

         // move true puts the player back at the end zone, and startRound adds the timed-out
         // round's time to elapsedTotal, so timeouts still count toward the final time.
         startRound(GameLevelScreen.roundIndex, true);

         final String timeoutText = TennisGame.getString(3, 27);

         // The timeout text shows for the first three timeouts. The fourth raises timeoutCount to
         // 4 and loses the level.
         if (GameLevelScreen.timeoutCount <= 2) {
            GameLevelScreen.showMessage(timeoutText, 36, TennisGame.titleFont, 0, 3, 0x3a, 0);
         }

         GameLevelScreen.timeoutCount++;

         if (GameLevelScreen.timeoutCount > 3) {

            GameLevelScreen.outcome = 1;
         }

      }
      else {
         controlPlayer(false);
      }

      // isNear is given the wrong target's position and size; once the player is away from it, the
      // marker goes, the combo resets and the next wrong touch counts again.
      if (GameLevelScreen.wrongTouch &&
              GameLevelScreen.wrongTouchIndex >= 0 &&
              !GameScreen.player.isNear(null, 1,
                      GameLevelScreen.roundTargets[GameLevelScreen.wrongTouchIndex].posX,
                      GameLevelScreen.roundTargets[GameLevelScreen.wrongTouchIndex].posY,
                      GameLevelScreen.roundTargets[GameLevelScreen.wrongTouchIndex].posZ,
                      GameLevelScreen.roundTargets[GameLevelScreen.wrongTouchIndex].length,
                      GameLevelScreen.roundTargets[GameLevelScreen.wrongTouchIndex].width)) {

         GameLevelScreen.wrongTouch = false;
         GameLevelScreen.comboCount = 0;
         GameLevelScreen.wrongTouchIndex = -1;

      }
   }

   /**
    * Per-frame logic of a zone drill. The player acts during the response window after each throw.
    * Then the level is decided if no shots are left; otherwise the zone is moved after a score and
    * the next ball is thrown at a weighted landing spot.
    */
   private static void updateZoneRound() {

      // During the first launchParams[0] ticks after a launch the player acts on the ball; for 2500
      // ms that is 30 ticks. Only after that window does the outcome check or the next throw
      // happen.
      if (GameLevelScreen.startTick != -1 && TennisGame.animTick - GameLevelScreen.startTick < GameLevelScreen.launchParams[0]) {
         controlPlayer(true);
      }
      else if (GameLevelScreen.shotsLeft <= 0) {
         // The level is passed when score reaches passScore.
         if (GameLevelScreen.score < GameLevelScreen.passScore) {

            GameLevelScreen.outcome = 1;

         }
         else {

            GameLevelScreen.outcome = 0;
         }

      }
      else {
         // The zone moves only after a scoring shot, to the row that onCollision advanced
         // targetCursor to; a miss leaves it in place.
         if (GameScreen.ball.scored) {
            clearTargetZone();
            GameLevelScreen.setTargetZone(GameLevelScreen.createTargetZone(GameLevelScreen.targetCursor));
         }

         GameScreen.ball = obtainBall();

         // setTargetAttached added the zone to the previous ball's colliders. A fresh ball needs
         // it added again.
         TennisGame.addToPool(GameScreen.ball.colliders, targetZone);

         GameLevelScreen.pickWeightedSpot(GameLevelScreen.scratchPosition, GameLevelScreen.targetTable, true);
         GameLevelScreen.throwBall(GameLevelScreen.scratchPosition, true);
         // Each throw uses a shot, so with startShots 10 the level is decided after the tenth
         // throw's response window.
         GameLevelScreen.shotsLeft--;
      }
   }

   /**
    * Drives the fixed-target serve cycle in phases: setup, aiming until onServe, then following
    * the ball.
    */
   private static void updateFixedRound() {

      switch (GameLevelScreen.phase) {
         case 0:

            GameLevelScreen.prepareServe(GameScreen.player);
            GameLevelScreen.phase = 1;
            return;

         case 1:

            GameScreen.updateAiming();

            return;

         case 2:

            // The player keeps moving until the ball has bounced four times; the serve is then
            // resolved on this frame.
            if (GameScreen.ball.bounces < 4) {
               controlPlayer(false);
               break;
            }

            // A board hit moves on to the next path row and switches the serving side. A miss
            // keeps the same board and row for the next serve.
            if (GameScreen.ball.scored) {
               GameLevelScreen.pathRow++;
               GameScreen.player.servesFromLeft = !GameScreen.player.servesFromLeft;
               GameLevelScreen.clearActiveTarget();
               GameLevelScreen.setActiveTarget(GameLevelScreen.createBoardTarget(GameLevelScreen.pathRow));
               GameLevelScreen.clearSecondaryTarget();
               GameLevelScreen.setSecondaryTarget(GameLevelScreen.createSecondaryTarget(GameLevelScreen.pathRow));
            }

            // Every serve uses a shot, hit or not; after the last one the score is compared with
            // passScore.
            if (--GameLevelScreen.shotsLeft <= 0) {

               if (GameLevelScreen.score < GameLevelScreen.passScore) {

                  GameLevelScreen.outcome = 1;

               }
               else {

                  GameLevelScreen.outcome = 0;
               }
            }
            else {

               GameLevelScreen.phase = 0;
            }
            break;

      }
   }

   /**
    * Runs the moving targets' animation states, then the throwing cycle. A finished 6 becomes idle
    * 5. A finished 7 (knocked down) removes the target before the net, counting it and spawning a
    * replacement, or sends it into 27 at the net. A finished 26 falls into 7, and a finished 27
    * fails the drill.
    */
   private static void updateMovingRound() {

      for (int i = 0; i < GameLevelScreen.targetSlots.length; ++i) {

         if (GameLevelScreen.targetSlots[i] == null) {
            continue;
         }

         final Animation animation = GameLevelScreen.targetSlots[i].animation;

         if (animation.finished) {
            switch (animation.animId) {
               case 6:

                  animation.play(GameLevelScreen.levelSprites, 5, 0);
                  break;
               case 7:

                  if (GameLevelScreen.outcome == -1 &&
                          GameLevelScreen.targetSlots[i].posZ < GameScreen.NET_Z) {

                     GameLevelScreen.removeTarget(GameLevelScreen.targetSlots[i]);
                     GameLevelScreen.remainingTargets--;

                     // Passing needs every target knocked down; the refill below is skipped for
                     // the last one.
                     if (GameLevelScreen.remainingTargets <= 0) {
                        GameLevelScreen.outcome = 0;
                        break;
                     }

                     // 场上目标不足时补充一个
                     if (GameLevelScreen.remainingTargets > TennisGame.countNonNull(GameLevelScreen.targetSlots)) {
                        int row;
                        GameLevelScreen.addTarget(
                                GameLevelScreen.createMovingTarget(row = TennisGame.randomBetween(0, GameLevelScreen.movingTargetStarts.length - 1)),
                                row, -1);
                     }
                  }
                  else if (GameLevelScreen.targetSlots[i].posZ >= GameScreen.NET_Z) {
                     GameLevelScreen.targetSlots[i].setX(GameScreen.CENTRE_X);
                     animation.play(GameLevelScreen.levelSprites, 27, -1);

                  }
                  else {

                     GameLevelScreen.removeTarget(GameLevelScreen.targetSlots[i]);
                  }
                  break;
               case 26:

                  animation.play(GameLevelScreen.levelSprites, 7, -1);
                  GameLevelScreen.targetSlots[i].vz = 0;
                  break;
               case 27:

                  GameLevelScreen.removeTarget(GameLevelScreen.targetSlots[i]);
                  GameLevelScreen.outcome = 1;
                  break;
            }
            continue;

         }

         // A target that reaches the net while still moving plays 26 and stops; when that
         // finishes, the 26 case knocks it down.
         if (GameLevelScreen.targetSlots[i].posZ >= GameScreen.NET_Z && GameLevelScreen.targetSlots[i].vz != 0) {

            animation.play(GameLevelScreen.levelSprites, 26, -1);
            GameLevelScreen.targetSlots[i].vz = 0;

         }
         else if (GameLevelScreen.targetSlots[i].posZ >= 15100 && GameLevelScreen.targetSlots[i].lastZ <= 15100) {
            GameLevelScreen.targetSlots[i].vz = GameLevelScreen.targetSlots[i].vz >> 1;
         }

      }

      // After the response window the next ball is thrown, and every live target is added to its
      // colliders, since a reused or new ball has its own list.
      if (startTick != -1 && TennisGame.animTick - startTick < launchParams[0]) {

         controlPlayer(true);
      }
      else {

         GameScreen.ball = obtainBall();

         for (int i = 0; i < GameLevelScreen.targetSlots.length; ++i) {
            if (GameLevelScreen.targetSlots[i] != null) {

               TennisGame.addToPool(GameScreen.ball.colliders, GameLevelScreen.targetSlots[i]);
            }
         }

         GameLevelScreen.pickWeightedSpot(GameLevelScreen.scratchPosition, GameLevelScreen.targetTable, true);
         GameLevelScreen.throwBall(GameLevelScreen.scratchPosition, true);
      }
   }

   /**
    * With allowStroke set (during the response window), the player can steer an ongoing swing,
    * fire a charged shot at full power, or move, and meets the ball while it is moving in z.
    * Without it the player can only move.
    */
   private static void controlPlayer(final boolean allowStroke) {

      if (allowStroke) {

         if (GameScreen.player.action == 6 &&
                 (GameScreen.player.actionPhase == 1 ||
                         GameScreen.player.actionPhase == 2)) {

            GameScreen.player.setAim(GameScreen.swingAim());
         }
         else if (GameScreen.player.action == 4) {

            GameScreen.player.power = GameScreen.player.maxPower;
            GameScreen.player.shoot();
         }
         else {

            GameScreen.player.move(GameScreen.moveCommand(), false);

            // Type 4 keeps the player at z 21500 or less, the depth startLevel places them at.
            if (GameLevelScreen.levelType == 4 && GameScreen.player.posZ >= 21500) {

               GameScreen.player.setZ(21500);
            }

         }

         if (GameScreen.ball.vz != 0) {
            GameScreen.player.meetBall();
         }

      }
      else {

         GameScreen.player.move(GameScreen.moveCommand(), false);
      }
   }

   /**
    * Draws the top bar only during play. Zone and fixed drills show score, pass score and shots
    * left. Type 1 shows the targets left, and type 3 shows the running time in seconds.
    */
   private static void drawTopBar() {

      if (GameLevelScreen.state == 0) {

         switch (GameLevelScreen.levelType) {
            case 0:
            case 2:
            case 4: {
               TennisGame.fillRect(16777215, 1, 2, 126, 9);
               TennisGame.fillRect(5723991, 2, 3, 124, 7);

               // The label text depends on the count: text 4 above 1, text 3 at 0, and text 5
               // otherwise.
               String shotsLabel = TennisGame.getString(3, 5);

               if (GameLevelScreen.shotsLeft > 1) {
                  shotsLabel = TennisGame.getString(3, 4);
               }
               else if (GameLevelScreen.shotsLeft == 0) {

                  shotsLabel = TennisGame.getString(3, 3);
               }

               final String scoreValue = String.valueOf(GameLevelScreen.score);
               final String totalValue = "/" + GameLevelScreen.passScore;

               TennisGame.smallFont.drawString(TennisGame.graphics, scoreValue, 4, 6, 6);

               TennisGame.smallFont.setPalette(1);
               final int totalStart = 4 + TennisGame.smallFont.stringWidth(scoreValue) + 1;

               TennisGame.smallFont.drawString(TennisGame.graphics, totalValue, totalStart, 6, 6);
               // The count is right-aligned just left of the label, which is itself right-aligned
               // at x 124.
               final int countStart = 124 - TennisGame.smallFont.stringWidth(shotsLabel) - 1 - 4;
               TennisGame.smallFont.drawString(TennisGame.graphics, shotsLabel, 124, 6, 10);
               TennisGame.smallFont.setPalette(0);
               TennisGame.smallFont.drawString(TennisGame.graphics, String.valueOf(GameLevelScreen.shotsLeft), countStart, 6, 10);
               return;
            }
            case 1: {

               int textId = 8;

               if (GameLevelScreen.remainingTargets > 1) {
                  textId = 7;
               } else if (GameLevelScreen.remainingTargets == 0) {
                  textId = 6;
               }

               final String sMessage = GameLevelScreen.remainingTargets + " " + TennisGame.getString(3, textId);
               final int msgWidth = TennisGame.menuFont.stringWidth(sMessage) + 2 + 2;
               final int panelX = (128 - msgWidth >> 1);

               TennisGame.fillRect(16777215, panelX, 2, msgWidth, 11);
               TennisGame.fillRect(5723991, panelX + 1, 3, msgWidth - 2, 9);
               TennisGame.menuFont.setPalette(1);
               TennisGame.menuFont.drawString(TennisGame.graphics, sMessage, 0x40, 8, 3);
               TennisGame.menuFont.setPalette(0);
               return;
            }
            case 3: {
               String timeText;
               int roundTicks = 0;

               // While the round runs, its live ticks are added; once the drill is passed, only
               // the frozen elapsedTotal is shown.
               if (GameLevelScreen.roundStartClock != -1 &&
                       GameLevelScreen.outcome != 0) {
                  roundTicks = TennisGame.animTick - GameLevelScreen.roundStartClock;
               }

               final int displayTime = (roundTicks + GameLevelScreen.elapsedTotal) * 1000 / 12 / 1000;
               final String formattedTime = TennisGame.padNumber(displayTime, 3) + " ";
               if (displayTime == 1) {

                  timeText = formattedTime + TennisGame.getString(3, 55);
               }
               else if (displayTime == 0) {

                  timeText = formattedTime + TennisGame.getString(3, 53);
               }
               else {
                  timeText = formattedTime + TennisGame.getString(3, 54);
               }

               final int panelWidth = TennisGame.menuFont.stringWidth(timeText) + 8;
               final int panelStart = (128 - panelWidth >> 1);

               TennisGame.fillRect(16777215, panelStart, 2, panelWidth, 9);
               TennisGame.fillRect(5723991, panelStart + 1, 3, panelWidth - 2, 7);
               TennisGame.menuFont.setPalette(1);
               TennisGame.menuFont.drawString(TennisGame.graphics, timeText, 0x40, 6, 3);
               TennisGame.menuFont.setPalette(0);
               break;
            }
         }
      }
   }

   /**
    * Projects an actor to screen coordinates in to. Anchors 4 to 32 use the actor's vertical
    * middle and anchors 1 and 2 its base. The point goes through the shared scratchPosition, so
    * callers must not keep data in it across this call.
    */
   private static void projectActor(final int[] to, final Actor from) {

      switch (from.anchor) {
         case 4:
         case 8:
         case 16:
         case 32:

            GameLevelScreen.scratchPosition[0] = from.posX;
            GameLevelScreen.scratchPosition[1] = from.posY + (from.length >> 1);
            GameLevelScreen.scratchPosition[2] = from.posZ;
            break;
         case 1:
         case 2:
            GameLevelScreen.scratchPosition[0] = from.posX;
            GameLevelScreen.scratchPosition[1] = from.posY;
            GameLevelScreen.scratchPosition[2] = from.posZ;
            break;
      }

      GameScreen.worldToView(
              to,
              GameLevelScreen.scratchPosition[0],
              GameLevelScreen.scratchPosition[1],
              GameLevelScreen.scratchPosition[2]);
      GameScreen.viewToScreen(to);
   }

   /**
    * Restarts the shared effect animation 8 at a screen point; updateLevel draws it there until it
    * finishes.
    */
   private static void showScoreEffect(int x, int y) {

      GameLevelScreen.scoreEffect.play(GameLevelScreen.levelSprites, 8, -1);
      GameLevelScreen.scoreEffectX = x;
      GameLevelScreen.scoreEffectY = y;
   }

   /**
    * Draws the board-hit overlay: the board scaled to a 58-pixel radius centred at (64, 58), with
    * rings alternating in colour from the outside in, and a dot at the hit point.
    */
   private static void drawBoardHit() {

      // With 6 rings each ring is 58 / 6 = 9 pixels wide, so ring i is drawn with diameter 2 * (58
      // - 9i).
      final int ringPixels = 58 / GameLevelScreen.ringCount;
      final int dX = GameLevelScreen.hitPoint[0] - GameLevelScreen.activeTarget.posX;
      // dY is negated because screen y grows downward while world height grows upward.
      final int dY = -(GameLevelScreen.hitPoint[1] - GameLevelScreen.boardRadius);
      // World units are scaled to pixels: with radius 600, an offset of 300 maps to 29 pixels
      // right of centre, at x 93.
      final int aimX = dX * 58 / GameLevelScreen.boardRadius + 64;
      final int aimY = dY * 58 / GameLevelScreen.boardRadius + 58;

      for (int i = 0; i < GameLevelScreen.ringCount; ++i) {

         if (i % 2 == 0) {
            TennisGame.graphics.setColor(0xff0000);
         }
         else {
            TennisGame.graphics.setColor(0xffffff);
         }

         TennisGame.graphics.fillArc(
                 64 + i * ringPixels - 58,
                 58 + i * ringPixels - 58,
                 2 * (58 - i * ringPixels),
                 2 * (58 - i * ringPixels),
                 0,
                 360);
      }

      TennisGame.graphics.setColor(0);
      TennisGame.graphics.fillArc(aimX - 4, aimY - 4, 8, 8, 0, 360);
   }

   private static void drawFixedTarget() {

      GameLevelScreen.activeTarget.draw();

      final Animation animation = GameLevelScreen.activeTarget.animation;

      // When the hit animation 1 finishes, the board returns to animation 0 and, during play, the
      // board-hit overlay opens for 24 ticks, 2 seconds.
      if (animation.finished &&
              animation.animId == 1) {

         animation.play(
                 GameLevelScreen.levelSprites,
                 0, 0);

         if (GameLevelScreen.state == 0) {

            GameLevelScreen.showMessageState(0, 24);
         }
      }
   }

   /**
    * Fills the zone's footprint as a quad in highlightColor: the far edge uses the zone's height
    * and the near edge ground level, each half the zone's width either side of its x.
    */
   private static void drawHighlight() {

      if (GameLevelScreen.targetZone == null) {

         return;
      }

      final int cX = GameLevelScreen.targetZone.posX;
      final int cY = GameLevelScreen.targetZone.posY;
      final int cZ = GameLevelScreen.targetZone.posZ;

      final int zoneWidth = GameLevelScreen.targetZone.width;
      final int zoneLength = GameLevelScreen.targetZone.length;

      GameScreen.drawQuad(
              GameLevelScreen.highlightColor,
              true,
              true,
              cX - zoneWidth / 2,
              cY,
              cZ - zoneLength / 2,
              cX + zoneWidth / 2,
              cY,
              cZ - zoneLength / 2,
              cX + zoneWidth / 2,
              0,
              cZ + zoneLength / 2,
              cX - zoneWidth / 2,
              0,
              cZ + zoneLength / 2);

      // 命中后的高亮只显示一帧
      if (GameLevelScreen.alternateColor == GameLevelScreen.highlightColor) {
         GameLevelScreen.highlightColor = GameLevelScreen.defaultColor;
      }
   }

   /**
    * Takes the ball out of the actor list and resets its place and flags for a new serve, so
    * onBounce and onCollision judge it afresh.
    */
   private static void prepareServe(final Player shooter) {

      // The ball leaves the actor list, so it is not drawn until onServe adds it back.
      TennisGame.removeFromPool(GameScreen.actors, GameScreen.ball);

      GameScreen.ball.bounces = 0;

      shooter.standToServe(shooter.servesFromLeft, 0);

      GameScreen.refreshView();
      GameScreen.ball.place(null, null, null);
      GameScreen.ball.scored = false;
      GameLevelScreen.secondaryHit = false;

   }

   private static int readShorts(
           final short[] vals,
           final int count,
           final byte[] file,
           int readPos) {

      for (int i = 0; i < count; ++i) {

         // readPos counts shorts, so the byte offset is readPos * 2. The next unread index is
         // returned.
         vals[i] = TennisGame.readShort(file, readPos++ << 1);
      }

      return readPos;
   }

   /**
    * Reads the six launch values and the weighted target table that follows them, and returns the
    * next unread short index.
    */
   private static int readLaunchParams(final byte[] file, int readPos) {

      GameLevelScreen.launchParams = new short[6];
      readPos = readShorts(GameLevelScreen.launchParams, 6, file, readPos);

      // The response window is stored in milliseconds: 2500 becomes 30 ticks.
      GameLevelScreen.launchParams[0] = (short) (GameLevelScreen.launchParams[0] * 12 / 1000);

      // The row count comes first, then that many five-short rows.
      GameLevelScreen.targetTable = new short[TennisGame.readShort(file, readPos++ << 1)][5];

      return readTargetTable(file, readPos, GameLevelScreen.targetTable);
   }

   private static int readTargetTable(
           final byte[] file,
           int readPos,
           final short[][] table) {

      for (int i = 0; i < table.length; ++i) {
         readPos = readShorts(table[i], 5, file, readPos);
      }

      return readPos;
   }

   /**
    * Reads one sub-level's tables from the resource file. For each type, one entry holds the data,
    * and another entry holds, at index * 2, the short index where that sub-level starts. On
    * sub-level 0 it also builds the intro message keys. Every table is cleared first, so the
    * fields of other types stay null.
    */
   private static void loadLevel(
           final int type,
           final int index) {

      GameLevelScreen.clearLevelData();
      TennisGame.loadResources("/s6", true);

      int msgIndex = -1;
      int msgSeqIndex = -1;
      int idxBase = -1;

      switch (type) {
         case 0: {

            msgIndex = 13;
            msgSeqIndex = 14;
            idxBase = 35;

            final byte[] gameFile = TennisGame.readEntry(3, null);
            final byte[] seqFile = TennisGame.readEntry(4, null);
            int readPos = TennisGame.readShort(seqFile, index << 1);
            GameLevelScreen.passScore = TennisGame.readShort(gameFile, readPos++ << 1);
            GameLevelScreen.startShots = TennisGame.readShort(gameFile, readPos++ << 1);
            GameLevelScreen.pointsPerHit = TennisGame.readShort(gameFile, readPos++ << 1);

            // One short of this header is skipped.
            readPos++;
            GameLevelScreen.speedBonusFactor = TennisGame.readShort(gameFile, readPos++ << 1);
            GameLevelScreen.boardRadius = TennisGame.readShort(gameFile, readPos++ << 1);
            GameLevelScreen.ringCount = TennisGame.readShort(gameFile, readPos++ << 1);
            GameLevelScreen.ringScores = new short[GameLevelScreen.ringCount];
            readPos = readShorts(GameLevelScreen.ringScores, GameLevelScreen.ringCount, gameFile, readPos);

            GameLevelScreen.secondaryWidth = TennisGame.readShort(gameFile, readPos++ << 1);
            GameLevelScreen.secondaryLength = TennisGame.readShort(gameFile, readPos++ << 1);

            GameLevelScreen.pathCount = TennisGame.readShort(gameFile, readPos++ << 1);

            GameLevelScreen.boardPaths = new short[GameLevelScreen.pathCount][6];
            GameLevelScreen.secondaryPaths = new short[GameLevelScreen.pathCount][6];

            // Each path row is 12 shorts: the first 6 are the board's path and the next 6 the
            // secondary target's.
            for (int i = 0; i < GameLevelScreen.pathCount; ++i) {

               for (int j = 0; j < 12; ++j) {

                  if (j < 6) {
                     GameLevelScreen.boardPaths[i][j] = TennisGame.readShort(gameFile, readPos++ << 1);
                  }
                  else {

                     GameLevelScreen.secondaryPaths[i][j - 6] = TennisGame.readShort(gameFile, readPos++ << 1);
                  }
               }
            }
            break;
         }
         case 1: {

            msgIndex = 15;
            msgSeqIndex = 16;
            idxBase = 39;

            final byte[] gameFile = TennisGame.readEntry(5, null);
            final byte[] seqFile = TennisGame.readEntry(6, null);

            int readPos = TennisGame.readShort(seqFile, index << 1);
            GameLevelScreen.initialTargets = TennisGame.readShort(gameFile, readPos++ << 1);
            GameLevelScreen.pushBackFactor = TennisGame.readShort(gameFile, readPos++ << 1);
            GameLevelScreen.pointsPerHit = TennisGame.readShort(gameFile, readPos++ << 1);
            GameLevelScreen.fastHitBonus = TennisGame.readShort(gameFile, readPos++ << 1);
            GameLevelScreen.bonusBase = TennisGame.readShort(gameFile, readPos++ << 1);
            GameLevelScreen.bonusFactor = TennisGame.readShort(gameFile, readPos++ << 1);
            // One short is skipped before the slot positions.
            readPos++;

            GameLevelScreen.slotPositions = new short[3];
            readPos = readShorts(GameLevelScreen.slotPositions, 3, gameFile, readPos);

            readPos = readLaunchParams(gameFile, readPos);

            GameLevelScreen.movingTargetWidth = TennisGame.readShort(gameFile, readPos++ << 1);
            GameLevelScreen.movingTargetLength = TennisGame.readShort(gameFile, readPos++ << 1);

            final short rows = TennisGame.readShort(gameFile, readPos++ << 1);
            GameLevelScreen.movingTargetStarts = new short[rows][2];

            for (int i = 0; i < rows; ++i) {

               readPos = readShorts(GameLevelScreen.movingTargetStarts[i], 2, gameFile, readPos);
            }
            break;
         }
         case 2:
         case 4: {

            final byte[] gameFile;
            final byte[] seqFile;

            if (type == 2) {

               msgIndex = 17;
               msgSeqIndex = 18;
               idxBase = 42;

               gameFile = TennisGame.readEntry(7, null);
               seqFile = TennisGame.readEntry(8, null);
            }
            else {

               msgIndex = 21;
               msgSeqIndex = 22;
               idxBase = 49;

               gameFile = TennisGame.readEntry(11, null);
               seqFile = TennisGame.readEntry(12, null);
            }

            int headerPos = TennisGame.readShort(seqFile, index << 1);
            GameLevelScreen.passScore = TennisGame.readShort(gameFile, headerPos++ << 1);
            GameLevelScreen.startShots = TennisGame.readShort(gameFile, headerPos++ << 1);
            GameLevelScreen.bonusPoints = TennisGame.readShort(gameFile, headerPos++ << 1);

            int readPos = readLaunchParams(gameFile, headerPos);

            // Two shorts are skipped before the colours.
            readPos++;

            readPos++;
            // Each colour is three shorts, one per channel, cut to their low byte and packed: 255,
            // 128 and 0 give 0xFF8000.
            GameLevelScreen.defaultColor = ((byte) TennisGame.readShort(gameFile, readPos++ << 1) & 0xFF) << 16 |
                    ((byte) TennisGame.readShort(gameFile, readPos++ << 1) & 0xFF) << 8 |
                    ((byte) TennisGame.readShort(gameFile, readPos++ << 1) & 0xFF);
            GameLevelScreen.alternateColor = ((byte) TennisGame.readShort(gameFile, readPos++ << 1) & 0xFF) << 16 |
                    ((byte) TennisGame.readShort(gameFile, readPos++ << 1) & 0xFF) << 8 |
                    ((byte) TennisGame.readShort(gameFile, readPos++ << 1) & 0xFF);

            final short rows = TennisGame.readShort(gameFile, readPos++ << 1);
            GameLevelScreen.shotTargetData = new short[rows][5];

            for (int i = 0; i < rows; ++i) {

               readPos = readShorts(GameLevelScreen.shotTargetData[i], 5, gameFile, readPos);
            }
            break;
         }
         case 3: {

            msgIndex = 19;
            msgSeqIndex = 20;
            idxBase = 45;

            final byte[] gameFile = TennisGame.readEntry(9, null);
            final byte[] seqFile = TennisGame.readEntry(10, null);
            int readPos = TennisGame.readShort(seqFile, index << 1);
            readPos++;
            GameLevelScreen.bonusPoints = TennisGame.readShort(gameFile, readPos++ << 1);

            readPos++;
            GameLevelScreen.ringTargetSize = new short[5];
            readPos = readShorts(GameLevelScreen.ringTargetSize, 5, gameFile, readPos);

            GameLevelScreen.endZoneOpenColor = ((byte) TennisGame.readShort(gameFile, readPos++ << 1) & 0xFF) << 16 |
                    ((byte) TennisGame.readShort(gameFile, readPos++ << 1) & 0xFF) << 8 |
                    ((byte) TennisGame.readShort(gameFile, readPos++ << 1) & 0xFF);
            GameLevelScreen.endZoneClosedColor = ((byte) TennisGame.readShort(gameFile, readPos++ << 1) & 0xFF) << 16 |
                    ((byte) TennisGame.readShort(gameFile, readPos++ << 1) & 0xFF) << 8 |
                    ((byte) TennisGame.readShort(gameFile, readPos++ << 1) & 0xFF);

            GameLevelScreen.endZoneParams = new short[6];
            readPos = readShorts(GameLevelScreen.endZoneParams, 6, gameFile, readPos);

            final short roundCount = TennisGame.readShort(gameFile, readPos++ << 1);
            GameLevelScreen.roundTable = new short[roundCount][2];

            GameLevelScreen.roundPaths = new short[roundCount][][];

            for (int i = 0; i < roundCount; ++i) {
               GameLevelScreen.roundTable[i][0] = TennisGame.readShort(gameFile, readPos++ << 1);

               // The round's limit is stored in milliseconds: 30000 becomes 360 ticks.
               GameLevelScreen.roundTable[i][0] =
                       (short) (GameLevelScreen.roundTable[i][0] * 12 / 1000);
               GameLevelScreen.roundTable[i][1] = TennisGame.readShort(gameFile, readPos++ << 1);

               final short positionCount = TennisGame.readShort(gameFile, readPos++ << 1);
               GameLevelScreen.roundPaths[i] = new short[positionCount][5];
               readPos = readTargetTable(gameFile, readPos, GameLevelScreen.roundPaths[i]);
            }
            break;
         }

      }

      // 只有每个大关的第一小关有说明文本
      if (index == 0) {

         final byte[] msgFile = TennisGame.readEntry(msgIndex, null);
         final byte[] msgSeqFile = TennisGame.readEntry(msgSeqIndex, null);

         // The message count is read from the message entry at the offset that the sequence entry
         // gives in its first slot.
         final short msgCount = TennisGame.readShort(msgFile, TennisGame.readShort(msgSeqFile, 0) << 1);

         GameLevelScreen.messageKeys = new short[msgCount];

         for (int i = 0; i < msgCount; ++i) {

            // The keys are consecutive string ids from idxBase: with idxBase 35 and 3 messages
            // they are 35, 36 and 37.
            GameLevelScreen.messageKeys[i] = (short) (idxBase + i);
         }

      }
      else {

         GameLevelScreen.messageKeys = null;
      }

      TennisGame.closeResources();
      TennisGame.collectGarbage();
   }

   /**
    * Starts a sub-level: loads its data, resets the scene and world, and creates the player with
    * fixed stats or, in career mode, the career stats. It then builds the type's ball and targets
    * and clears the common counters. The ball is obtained before any target, because
    * setTargetAttached adds targets to the current ball's colliders.
    */
   private static void startLevel(
        final int type,
        final int index) {

      GameLevelScreen.loadLevel(type, index);
      GameScreen.resetScene();
      TennisGame.resetWorld();
      GameScreen.trailVisible = false;
      GameScreen.player = new Player(TennisGame.match, true, true, 0);

      if (!TennisGame.careerMode) {

         GameScreen.player.setStats(new int[]{3, 3, 3, 4, 3});
      }
      else {

         GameScreen.player.setStats(TennisGame.statLevels);
      }

      ((Actor) GameScreen.player).layer = 90;
      TennisGame.addToPool(GameScreen.actors, GameScreen.player);

      switch (type) {

         case 0:

            GameScreen.ball = obtainBall();
            TennisGame.addToPool(GameScreen.actors, GameScreen.ball);

            GameLevelScreen.pathRow = 0;
            GameLevelScreen.clearActiveTarget();
            GameLevelScreen.setActiveTarget(GameLevelScreen
                    .createBoardTarget(GameLevelScreen.pathRow));
            GameLevelScreen.clearSecondaryTarget();
            GameLevelScreen.setSecondaryTarget(GameLevelScreen
                    .createSecondaryTarget(GameLevelScreen.pathRow));

            // Each serve in updateFixedRound uses one of these shots.
            GameLevelScreen.shotsLeft = GameLevelScreen.startShots;

            GameLevelScreen.phase = 0;

            GameLevelScreen.hitCount = 0;
            GameLevelScreen.speedTotal = 0;

            GameScreen.player.standToServe(GameScreen.player.servesFromLeft, 0);
            break;

         case 1:

            GameScreen.ball = obtainBall();
            TennisGame.addToPool(GameScreen.actors, GameScreen.ball);

            GameLevelScreen.targetSlots = new Actor[3];
            GameLevelScreen.targetHits = new int[3];

            // One target is added for each start row, each at a random start row and in a random
            // free slot among the three.
            for (int i = 0; i < GameLevelScreen.movingTargetStarts.length; ++i) {

               int row;
               GameLevelScreen.addTarget(
                       GameLevelScreen.createMovingTarget(row = TennisGame.randomBetween(0, GameLevelScreen.movingTargetStarts.length - 1)),
                       row, -1);
               GameLevelScreen.remainingTargets--;
            }

            // The counter is set to the level's total after the initial targets are placed.
            GameLevelScreen.remainingTargets = GameLevelScreen.initialTargets;
            GameLevelScreen.fastHits = 0;

            GameScreen.player.place(new int[]{GameScreen.CENTRE_X, 0, 30185}, null, null);
            break;

         case 2:
         case 4:

            GameLevelScreen.targetCursor = 0;
            if (type == 4) {
               GameScreen.player.place(new int[]{GameScreen.CENTRE_X, 0, 21500}, null, null);
            }else {
               GameScreen.player.place(new int[]{GameScreen.CENTRE_X, 0, 30185}, null, null);
            }

            GameScreen.ball = obtainBall();
            TennisGame.addToPool(GameScreen.actors, GameScreen.ball);

            GameLevelScreen.clearTargetZone();
            GameLevelScreen.setTargetZone(GameLevelScreen.createTargetZone(GameLevelScreen.targetCursor));

            GameLevelScreen.shotsLeft = GameLevelScreen.startShots;
            GameLevelScreen.highlightColor = GameLevelScreen.defaultColor;
            break;

         case 3:
            // Type 3 sub-levels may use another scene than the one loaded; the background is
            // dropped and the scene and sky palette are reloaded only when it differs.
            if (GameLevelScreen.levelSceneIds[index] != GameScreen.sceneId) {

               GameScreen.sceneId = GameLevelScreen.levelSceneIds[index];

               GameScreen.background = null;

               GameScreen.loadScene(GameScreen.sceneId, 3);

               GameScreen.skySprite.setPalette(GameScreen.sceneId);
            }

            GameLevelScreen.roundIndex = 0;
            GameLevelScreen.timeoutCount = 0;
            GameLevelScreen.elapsedTotal = 0;
            GameLevelScreen.endZone = null;
            // Both round clocks start at -1, so the timer waits for the first key press and
            // startRound adds no time for this first call.
            GameLevelScreen.roundStartClock = -1;
            GameLevelScreen.roundEndClock = -1;
            GameLevelScreen.startRound(GameLevelScreen.roundIndex, true);
            break;

      }

      GameScreen.refreshView();
      GameLevelScreen.outcome = -1;
      GameLevelScreen.score = 0;
      GameLevelScreen.comboCount = 0;
      GameLevelScreen.startTick = -1;
      GameLevelScreen.missCount = 0;
      GameLevelScreen.topBarVisible = false;
      // startClock marks the start of play for the type-1 time bonus; endMessage pushes it forward
      // by the time any message was shown.
      GameLevelScreen.startClock = TennisGame.animTick;

   }

   /**
    * Builds a ring-course round: it sets the time limit, places the round's count of targets at
    * distinct weighted positions and sorts them into touching order. It replaces the end zone,
    * optionally moves the player onto it, and folds any running round time into elapsedTotal.
    */
   private static void startRound(final int index, final boolean move) {

      GameLevelScreen.firstLiveIndex = 0;
      GameLevelScreen.roundTimeLimit = GameLevelScreen.roundTable[index][0];

      final short count = GameLevelScreen.roundTable[index][1];

      GameLevelScreen.roundTargets = new Actor[count];

      // 已被占用的位置编号
      final int[] exclude = TennisGame.tempIndices;

      // The shared index list is cleared to -1, so no position row counts as used yet.
      for (int i = 0; i < exclude.length; ++i) {

         exclude[i] = -1;
      }

      GameLevelScreen.lastTargetIndex = -1;

      for (int i = 0; i < count; ++i) {
         addRoundTarget(GameLevelScreen.createPathTarget(exclude), i);
      }

      // After this call the order of roundTargets is the touching order; drawRingTargets numbers
      // them from 1.
      TennisGame.insertionSort(GameLevelScreen.roundTargets, exclude, 0, GameLevelScreen.lastTargetIndex);

      // The previous round's end zone is fully released before a new one is made, so the actor
      // lists never hold two.
      if (GameLevelScreen.endZone != null) {
         TennisGame.releaseObject(GameLevelScreen.endZone);
         TennisGame.removeFromPool(GameScreen.actors, GameLevelScreen.endZone);
         TennisGame.removeFromPool(GameScreen.player.colliders, GameLevelScreen.endZone);
         GameLevelScreen.endZone.detach();
         GameLevelScreen.endZone = null;
      }

      GameLevelScreen.endZone = GameLevelScreen.obtainActor();
      GameLevelScreen.endZone.kind = 14;
      GameLevelScreen.endZone.posX = GameLevelScreen.endZoneParams[0];
      GameLevelScreen.endZone.posY = GameLevelScreen.endZoneParams[1];
      GameLevelScreen.endZone.posZ = GameLevelScreen.endZoneParams[2];
      GameLevelScreen.endZone.setSize(
              GameLevelScreen.endZoneParams[4],
              GameLevelScreen.endZoneParams[3],
              GameLevelScreen.endZoneParams[5]);
      TennisGame.addToPool(GameScreen.actors, GameLevelScreen.endZone);
      TennisGame.addToPool(GameScreen.player.colliders, GameLevelScreen.endZone);
      GameLevelScreen.endZone.layer = 0;
      // Locking keeps the pooled actor from being handed out again while the round uses it.
      TennisGame.lockObject(GameLevelScreen.endZone);
      GameScreen.refreshView();

      if (move) {

         GameScreen.player.place(
                 new int[]{
                         GameLevelScreen.endZone.posX,
                         GameLevelScreen.endZone.posY,
                         GameLevelScreen.endZone.posZ,},
                 null, null);

         GameScreen.player.stopMotion();
         TennisGame.clearKeyState();
      }

      GameLevelScreen.roundEnded = false;
      GameLevelScreen.wrongTouch = false;

      // The time of the round being replaced is added to elapsedTotal, and the clock waits for the
      // next key press.
      if (GameLevelScreen.roundStartClock != -1) {
         GameLevelScreen.elapsedTotal += TennisGame.animTick - GameLevelScreen.roundStartClock;
         GameLevelScreen.roundStartClock = -1;
      }
   }

   /**
    * Draws each untouched target with its number counting from 1, and the wrong-touch marker at
    * the last screen position of the target touched out of order.
    */
   private static void drawRingTargets() {

      final int count = GameLevelScreen.roundTargets.length;

      for (int i = GameLevelScreen.firstLiveIndex; i < count; ++i) {

         final Actor target = GameLevelScreen.roundTargets[i];
         final int[] screen = target.screenPos;

         GameScreen.worldToScreen(screen, target.posX, target.posY, target.posZ);
         GameLevelScreen.levelSprites.drawFrame(TennisGame.graphics, 28, 0, screen[0], screen[1]);

         target.draw();

         TennisGame.menuFont.setPalette(1);
         TennisGame.menuFont.drawString(TennisGame.graphics, String.valueOf(i + 1), screen[0], screen[1] - 6, 33);
         TennisGame.menuFont.setPalette(0);
      }

      if (GameLevelScreen.wrongTouch) {

         final Actor target = GameLevelScreen.roundTargets[GameLevelScreen.wrongTouchIndex];
         GameLevelScreen.levelSprites.drawFrame(TennisGame.graphics, 29, 0, target.screenPos[0], target.screenPos[1]);

      }
   }

   /**
    * Draws the end zone as a box in its open or closed colour, with the seconds left in the round
    * written in its centre.
    */
   private static void drawEndZone() {

      final int color = (GameLevelScreen.roundEnded ? GameLevelScreen.endZoneOpenColor : GameLevelScreen.endZoneClosedColor);

      final int x = GameLevelScreen.endZone.posX;
      final int y = GameLevelScreen.endZone.posY;
      final int z = GameLevelScreen.endZone.posZ;

      final int[] upper = TennisGame.markerPos;
      final int[] lower = TennisGame.tempPoint;

      GameScreen.worldToScreen(upper, x, y, z);
      GameScreen.worldToScreen(
              lower,
              x - (GameLevelScreen.endZone.width >> 1),
              y,
              z + (GameLevelScreen.endZone.length >> 1));

      // The corner sits half a size away from the centre, so doubling the projected differences
      // gives the full box.
      final int boxWidth = upper[0] - lower[0] << 1;
      final int boxHeight = lower[1] - upper[1] << 1;

      TennisGame.fillRect(color, lower[0], lower[1] - boxHeight, boxWidth, boxHeight);

      int time;

      if (GameLevelScreen.roundStartClock == -1) {

         // Before the clock starts the full limit is shown: 360 ticks give 30 + 1 = 31.
         time = GameLevelScreen.roundTimeLimit * 1000 / 12 / 1000 + 1;
      }
      else {

         final int endTime = (GameLevelScreen.outcome == -1) ? TennisGame.animTick : GameLevelScreen.roundEndClock;
         // After an outcome the frozen roundEndClock is used. With 6 ticks left, 500 ms truncate
         // to 0 seconds and the +1 shows 1.
         time = (GameLevelScreen.roundTimeLimit - (endTime - GameLevelScreen.roundStartClock)) * 1000 / 12 / 1000 + 1;
      }

      // Well past the limit the value goes negative: -18 ticks give -1 + 1 = 0, and anything lower
      // is clamped to 0.
      if (time < 0) {

         time = 0;
      }

      TennisGame.menuFont.drawString(TennisGame.graphics, String.valueOf(time), upper[0], upper[1], 3);
   }

   /**
    * Removes a ring target from the actor and collider lists and releases it. firstLiveIndex
    * becomes index + 1 on each call, which the timeout loop relies on as it removes targets in
    * order.
    */
   private static void removeRingTarget(final int index) {

      if (GameLevelScreen.roundTargets[index] == null) {
         return;
      }

      final Actor target = GameLevelScreen.roundTargets[index];

      TennisGame.removeFromPool(GameScreen.actors, target);
      TennisGame.removeFromPool(GameScreen.player.colliders, target);
      target.detach();
      TennisGame.releaseObject(target);
      GameLevelScreen.roundTargets[index] = null;
      GameLevelScreen.firstLiveIndex = index + 1;
   }

   /**
    * Creates a ring target at a weighted position row of the current round, using row centres. It
    * redraws until it gets a row not already in exclude, so a round needs at least as many
    * reachable rows as targets, and records the chosen row at the end of the list.
    */
   private static Actor createPathTarget(final int[] exclude) {

      Actor target;

      (target = obtainActor()).setSize(
              GameLevelScreen.ringTargetSize[3],
              GameLevelScreen.ringTargetSize[2],
              GameLevelScreen.ringTargetSize[4]);

      final int[] pos = GameLevelScreen.scratchPosition;

      int rowFree = 0;
      int row = -1;

      // 随机选取一个尚未使用的位置
      while (rowFree == 0) {

         rowFree = 1;

         row = pickWeightedSpot(pos, GameLevelScreen.roundPaths[GameLevelScreen.roundIndex], false);

         for (int i = 0; i <= GameLevelScreen.lastTargetIndex; ++i) {

            if (exclude[i] == row) {
               rowFree = 0;
               break;
            }
         }
      }

      exclude[++GameLevelScreen.lastTargetIndex] = row;

      target.posX = pos[0];
      target.posY = pos[1];
      target.posZ = pos[2];

      target.kind = 11;
      target.layer = 10;

      return target;
   }

   private static void addRoundTarget(final Actor target,
           final int index) {
      TennisGame.addToPool(GameScreen.actors, target);
      TennisGame.addToPool(GameScreen.player.colliders, target);

      GameLevelScreen.roundTargets[index] = target;

      TennisGame.lockObject(target);
   }

   /**
    * Releases a moving target and clears its slot and hit count, so addTarget can reuse the slot.
    */
   private static void removeTarget(final Actor target) {

      if (target == null) {

         return;
      }

      setTargetAttached(target, 0);

      final int index = TennisGame.indexOfFrom(GameLevelScreen.targetSlots, target, 0);

      GameLevelScreen.targetSlots[index] = null;
      GameLevelScreen.targetHits[index] = 0;
   }

   /**
    * Puts a moving target into a slot, choosing a random free one when the requested slot is
    * invalid or taken. It places the target at that slot's x and at the row's start z, with a hit
    * count of 0.
    */
   private static void addTarget(Actor target, int row, int position) {

      // 未指定空槽时随机选一个
      if (position < 0 || GameLevelScreen.targetSlots[position] != null) {

         int freeCount = 0;

         for (int slot = 0; slot < GameLevelScreen.targetSlots.length; ++slot) {

            if (GameLevelScreen.targetSlots[slot] == null) {

               // scratchPosition temporarily lists the free slot indices; three slots fit its
               // three entries.
               GameLevelScreen.scratchPosition[freeCount++] = slot;
            }
         }

         if (freeCount == 0) {

            position = -1;
         }
         else {
            position = GameLevelScreen.scratchPosition[TennisGame.randomBetween(0, freeCount - 1)];
         }
      }

      setTargetAttached(target, 1);

      GameLevelScreen.targetSlots[position] = target;
      GameLevelScreen.targetSlots[position].setX(GameLevelScreen.slotPositions[position]);
      GameLevelScreen.targetSlots[position].setY(0);
      GameLevelScreen.targetSlots[position].setZ(GameLevelScreen.movingTargetStarts[row][0]);

      GameLevelScreen.targetHits[position] = 0;
   }

   /**
    * Builds a moving target of kind 3 with the row's z speed and entry animation 6, which
    * updateMovingRound turns into idle 5 when it finishes.
    */
   private static Actor createMovingTarget(final int row) {

      Actor target;

      (target = obtainActor()).setSize(
              GameLevelScreen.movingTargetLength,
              GameLevelScreen.movingTargetWidth,
              32);

      target.kind = 3;
      target.vz = GameLevelScreen.movingTargetStarts[row][1];

      final Animation animation = TennisGame.obtainDrawable();
      animation.play(GameLevelScreen.levelSprites, 6, -1);
      target.animation = animation;

      target.layer = 90;

      return target;
   }

   private static void clearTargetZone() {

      if (GameLevelScreen.targetZone == null) {

         return;
      }

      setTargetAttached(GameLevelScreen.targetZone, 0);
      GameLevelScreen.targetZone = null;
   }

   private static void setTargetZone(final Actor target) {

      setTargetAttached(target, 1);
      GameLevelScreen.targetZone = target;
   }

   /**
    * Builds a zone centred in a row's box: x1 1000 and x2 3000 give width 2000 at x 2000, and z is
    * handled the same way.
    */
   private static Actor createTargetZone(final int row) {

      final short x1 = GameLevelScreen.shotTargetData[row][0];
      final short z1 = GameLevelScreen.shotTargetData[row][1];
      final short x2 = GameLevelScreen.shotTargetData[row][2];
      final short z2 = GameLevelScreen.shotTargetData[row][3];

      Actor target;

      (target = obtainActor()).kind = 2;
      target.setSize(z2 - z1, x2 - x1, 2);
      target.layer = 40;
      target.setX(
              x2 - (x2 - x1) / 2);
      target.setZ(z2 - (z2 - z1) / 2);

      return target;
   }

   private static void clearSecondaryTarget() {

      if (GameLevelScreen.secondaryTarget == null) {

         return;
      }

      setTargetAttached(GameLevelScreen.secondaryTarget, 0);
      GameLevelScreen.secondaryTarget = null;
   }

   /**
    * A null target is stored as is, which happens when a row has no secondary target.
    */
   private static void setSecondaryTarget(final Actor target) {

      GameLevelScreen.secondaryTarget = target;

      if (target == null) {

         return;
      }

      setTargetAttached(target, 1);
   }

   private static void clearActiveTarget() {

      if (GameLevelScreen.activeTarget == null) {

         return;
      }

      setTargetAttached(GameLevelScreen.activeTarget, 0);
      GameLevelScreen.activeTarget = null;
   }

   /**
    * A new board resets the combo.
    */
   private static void setActiveTarget(final Actor target) {

      setTargetAttached(target, 1);
      GameLevelScreen.activeTarget = target;
      GameLevelScreen.comboCount = 0;
   }

   private static Actor createSecondaryTarget(final int row) {

      // In type 0, a negative value in slot 4 of a path row means that row has no secondary
      // target.
      if (GameLevelScreen.levelType == 0) {
         if (GameLevelScreen.secondaryPaths[row][4] < 0) {
            return null;
         }
      }

      final Animation animation = TennisGame.obtainDrawable();
      animation.play(GameLevelScreen.levelSprites, 3, 0);

      Actor target;

      (target = obtainActor()).setSize(
              GameLevelScreen.secondaryLength,
              GameLevelScreen.secondaryWidth, 16);

      target.kind = 5;
      target.animation = animation;
      target.layer = 90;

      target.setPath(
              GameLevelScreen.secondaryPaths[row][0],
              GameLevelScreen.secondaryPaths[row][1],
              GameLevelScreen.secondaryPaths[row][2],
              GameLevelScreen.secondaryPaths[row][3],
              GameLevelScreen.secondaryPaths[row][4],
              GameLevelScreen.secondaryPaths[row][5] == 1);

      return target;
   }

   /**
    * Reuses the current ball once its age passes 72, the same age at which drawBalls drops old
    * balls. Otherwise it creates a new ball, so earlier balls can still be drawn while in flight.
    */
   private static Actor obtainBall() {

      Actor target;

      // 已飞出足够久的球可以重新使用
      if (GameScreen.ball != null &&
              GameScreen.ball.kind == 6 &&
              GameScreen.ball.age > 72) {

         GameScreen.ball.reset();
         GameScreen.ball.animation = null;

         target = GameScreen.ball;
      }
      else {

         target = new Actor(TennisGame.match, 6);
      }

      return target;
   }

   /**
    * Pauses the animations visible in a drill while the pause menu is open; unlockTargets undoes
    * each step. Type 1 checks for a null slot array, since the menu can open before the slots
    * exist.
    */
   private static void lockTargets() {

      switch (GameLevelScreen.levelType) {
         case 1:

            for (int i = 0; i < 3; ++i) {

               if (GameLevelScreen.targetSlots == null) continue;

               if (GameLevelScreen.targetSlots[i] == null) continue;

               GameLevelScreen.targetSlots[i].animation.paused = true;
            }
            break;
         case 0:

            if (GameLevelScreen.activeTarget != null) {
               GameLevelScreen.activeTarget.animation.paused = true;
            }

            if (GameLevelScreen.secondaryTarget != null) {
               GameLevelScreen.secondaryTarget.animation.paused = true;
            }

            GameScreen.markerAnimation.paused = true;

            break;
      }

      if (GameScreen.player != null) {

         GameScreen.player.bodyAnimation.paused = true;
      }
   }

   private static void unlockTargets() {

      switch (GameLevelScreen.levelType) {
         case 1:

            for (int i = 0; i < 3; ++i) {

               if (GameLevelScreen.targetSlots == null) continue;

               if (GameLevelScreen.targetSlots[i] == null) continue;

               GameLevelScreen.targetSlots[i].animation.paused = false;
            }
            break;
         case 0:

            if (GameLevelScreen.activeTarget != null) {
               GameLevelScreen.activeTarget.animation.paused = false;
            }

            if (GameLevelScreen.secondaryTarget != null) {
               GameLevelScreen.secondaryTarget.animation.paused = false;
            }

            GameScreen.markerAnimation.paused = false;

            break;
      }

      if (GameScreen.player != null) {

         GameScreen.player.bodyAnimation.paused = false;

      }

   }

   /**
    * Opens a text message that lasts delay ticks in the given mode. It stores text, position,
    * colour and font, measures the wrapped height and sets default colours. Modes 2 and 3 always
    * measure with smallFont and a 29-pixel minimum, like the intro pages.
    */
   private static void showMessage(
           final String text,
           final int delay,
           final Sprite font,
           final int color,
           final int anchor,
           final int y,
           final int mode) {

      GameLevelScreen.showMessageState(1, delay);

      GameLevelScreen.messageText = text;
      GameLevelScreen.messageParams[0] = anchor;
      GameLevelScreen.messageParams[1] = y;
      GameLevelScreen.messageParams[2] = color;
      GameLevelScreen.messageParams[3] = mode;
      GameLevelScreen.messageWriter = font;
      GameLevelScreen.messageDone = false;

      if (mode != 2 &&
              mode != 3) {

         font.wrap(text, 120);
         GameLevelScreen.messageSize[0] = Sprite.lineCount * font.getLineHeight();
      }
      else {
         TennisGame.smallFont.wrap(GameLevelScreen.messageText, 120);
         GameLevelScreen.messageSize[0] = Math.max(Sprite.lineCount * TennisGame.smallFont.getLineHeight(), 29);

      }

      GameLevelScreen.messageSize[1] = 16752128;
      GameLevelScreen.messageSize[2] = 0xffffff;

      // lineCount is reset after measuring, so the next wrap starts from zero.
      Sprite.lineCount = 0;
   }

   /**
    * Opens any overlay: it saves the current tick, state, duration and type for runMessageState
    * and endMessage, then switches to state 2. The pause type pauses the game and its animations;
    * other types stop the player and clear the keys.
    */
   private static void showMessageState(
           final int msgType,
           final int delay) {

      GameLevelScreen.savedState[0] = TennisGame.animTick;
      GameLevelScreen.savedState[1] = GameLevelScreen.state;
      GameLevelScreen.savedState[2] = delay;
      GameLevelScreen.savedState[3] = msgType;

      GameLevelScreen.messageText = null;
      GameLevelScreen.messageDone = true;

      if (GameScreen.player != null) {

         switch (msgType) {
            case 2:

               TennisGame.paused = true;
               lockTargets();
               break;
            default:

               GameScreen.player.setAnimation(Player.IDLE);
               GameScreen.player.halt();
               GameScreen.player.move(0, true);
               TennisGame.clearKeyState();
         }
      }

      if (msgType == 0) {

         GameLevelScreen.rightSoftKey = -1;
         GameLevelScreen.leftSoftKey = -1;
         GameLevelScreen.softKeyBarShown = false;

      }
      GameLevelScreen.state = 2;
      TennisGame.redraw = true;
   }

   /**
    * Runs one overlay frame: it closes the overlay once its duration has passed, or otherwise
    * draws the board hit, updates the text message or runs the pause menu, whose op code it passes
    * back when not -1.
    */
   private int runMessageState() {

      // A negative duration, as the pause menu uses, never times out.
      if (GameLevelScreen.savedState[2] >= 0 &&
              TennisGame.animTick - GameLevelScreen.savedState[0] >=
              GameLevelScreen.savedState[2]) {

         endMessage();
      }
      else {

         switch (GameLevelScreen.savedState[3]) {
            case 0:

               if (TennisGame.redraw) {

                  drawBoardHit();

               }

               break;
            case 1:

               updateMessage();
               break;
            case 2:

               final int op = updatePauseMenu();

               if (op != -1) {

                  return op;
               }
               break;
         }
      }

      return 36;
   }

   /**
    * Closes the overlay and goes back to the saved state. Every running clock is pushed forward by
    * the overlay's duration, so a 36-tick message adds 36 to startClock and the type-1 time bonus
    * ignores it. The round clock moves only while the round is still running.
    */
   protected final void endMessage() {

      final int messageTicks = TennisGame.animTick - GameLevelScreen.savedState[0];

      GameLevelScreen.state = GameLevelScreen.savedState[1];

      // 扣除消息显示期间经过的时间
      if (GameLevelScreen.startTick != -1) {

         GameLevelScreen.startTick += messageTicks;
      }

      GameLevelScreen.startClock += messageTicks;

      if (GameLevelScreen.roundStartClock != -1 &&
              GameLevelScreen.roundEndClock == -1) {

         GameLevelScreen.roundStartClock += messageTicks;
      }

      GameLevelScreen.messageDone = true;
      GameLevelScreen.softKeyBarShown = false;

      GameLevelScreen.leftSoftKey = -1;
      GameLevelScreen.rightSoftKey = 30;

      TennisGame.paused = false;
      GameLevelScreen.unlockTargets();
      TennisGame.clearKeyState();
   }

   /**
    * Draws the banner and, once it has fully opened, the text. It then reacts to keys according to
    * the message mode.
    */
   private void updateMessage() {

      final int height = GameLevelScreen.messageSize[0] + 6;
      final int top = GameLevelScreen.messageParams[1] -
              (height >> 1);

      final boolean displayDone = TennisGame.drawBanner(
              top,
              height,
              GameLevelScreen.messageSize[2],
              GameLevelScreen.messageSize[1],
              GameLevelScreen.messageDone);

      if ((GameLevelScreen.savedState[2] < 0 ||
              TennisGame.animTick - GameLevelScreen.savedState[0] <=
              GameLevelScreen.savedState[2]) &&
              GameLevelScreen.messageText != null &&
              displayDone) {

         int align = 0x40;

         // Anchor bit 4 places the text at x 2; otherwise it is centred at x 64.
         if ((GameLevelScreen.messageParams[0] & 4) != 0) {

            align = 2;
         }

         GameLevelScreen.messageWriter
                 .setPalette(GameLevelScreen.messageParams[2]);
         GameLevelScreen.messageWriter.wrap(GameLevelScreen.messageText, 124);
         GameLevelScreen.messageWriter.printText(
                 TennisGame.graphics,
                 GameLevelScreen.messageText,
                 align,
                 GameLevelScreen.messageParams[1],
                 GameLevelScreen.messageParams[0]);

      }

      switch (GameLevelScreen.messageParams[3]) {
         // Mode 1 is the first-level prompt. A key in 0x14020 sets introRequested, and restoring
         // state 0 then starts the intro pages. A key in 0x8000 switches to state 4, where
         // tickLoading, with loading already done, shows the level title at once.
         case 1:

            if ((TennisGame.keyState & 0x14020) != 0) {

               GameLevelScreen.introRequested = true;
               endMessage();
            }
            else if ((TennisGame.keyState & 0x8000) != 0) {

               GameLevelScreen.introRequested = false;
               endMessage();
               GameLevelScreen.state = 4;
            }

            break;
         case 2:

            if ((TennisGame.keyState & 0x14020) != 0) {

               GameLevelScreen.nextIntroMessage();
               TennisGame.redraw = true;

               return;
            }

            break;
         // Mode 3 closes at once; if the intro was requested, state 4 replays the title through
         // tickLoading.
         case 3:

            GameLevelScreen.rightSoftKey = 30;
            GameLevelScreen.leftSoftKey = -1;
            GameLevelScreen.softKeyBarShown = false;

            endMessage();
            if (GameLevelScreen.introRequested) {

               GameLevelScreen.introRequested = false;
               GameLevelScreen.state = 4;
            }
            break;
      }

      TennisGame.redraw = false;
   }

   /**
    * Opens the pause overlay with no timeout and hides the soft-key labels while the pause menu
    * shows its own.
    */
   private static void pauseLevel() {
      GameLevelScreen.showMessageState(2, -1);

      GameScreen.openPauseMenu();
      GameLevelScreen.rightSoftKey = -1;
      GameLevelScreen.leftSoftKey = -1;
      GameLevelScreen.softKeyBarShown = false;
   }

   /**
    * Builds the board: kind 4, size four radii by two radii, following the row's path. onCollision
    * and drawBoardHit rely on the board's centre height being boardRadius.
    */
   private static Actor createBoardTarget(
           final int row) {

      final Animation animation = TennisGame.obtainDrawable();
      animation.play(GameLevelScreen.levelSprites, 0, 0);

      Actor target;

      (target = obtainActor()).kind = 4;
      target.animation = animation;
      target.layer = 90;
      target.setSize(
              GameLevelScreen.boardRadius * 4,
              GameLevelScreen.boardRadius * 2,
              32);

      target.setPath(
              GameLevelScreen.boardPaths[row][0],
              GameLevelScreen.boardPaths[row][1],
              GameLevelScreen.boardPaths[row][2],
              GameLevelScreen.boardPaths[row][3],
              GameLevelScreen.boardPaths[row][4],
              GameLevelScreen.boardPaths[row][5] == 1);

      return target;
   }

   /**
    * Takes an actor from pool 2, or creates a new one and adds it to the pool, and resets it
    * either way.
    */
   private static Actor obtainActor() {

      Actor target;

      // 优先从对象池中取
      if ((target = (Actor) TennisGame.findPooled(2)) == null) {

         TennisGame.assignToPool(target = new Actor(TennisGame.match, -1));
      }

      target.reset();

      return target;
   }

   private static void setTargetAttached(
           final Actor target,
           final int mode) {

      // Mode 0 takes the actor out and releases it with its animation. Mode 1 registers both.
      // Both use the current ball's colliders, so startLevel obtains the ball before any display
      // target.
      if (mode == 0) {

         TennisGame.removeFromPool(GameScreen.actors, target);
         TennisGame.removeFromPool(GameScreen.ball.colliders, target);
         target.detach();
         TennisGame.releaseObject(target);
         TennisGame.releaseObject(target.animation);
      }
      else if (mode == 1) {

         TennisGame.addToPool(GameScreen.actors, target);

         TennisGame.addToPool(GameScreen.ball.colliders, target);
         TennisGame.lockObject(target);
         TennisGame.lockObject(target.animation);
      }
   }
}
