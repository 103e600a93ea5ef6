/*
 * Simulates one run of a road racer. Road segments are generated procedurally into 1024-slot ring
 * buffers ahead of the player, and zombies and obstacles are spawned along them. Each update call
 * advances speed and distance, then in turn settles swipe-driven sharp turns, steering and edge
 * scraping, the auto-aiming gun, and collisions as objects reach the camera line. All output goes
 * through the Fx callbacks, while coins, upgrades and power stock are read from and written to
 * Save. A swipe stored in the swipe field before update is consumed and reset during that tick.
 * Kills feed a chain counter and a meter that fires a random power when full.
 */
package de.raltevik.wasteland;

import java.util.ArrayList;
import java.util.Random;

/**
 * Die Rennbahn: prozedural vor dem Spieler generiert, reagiert auf Lenkung, verwaltet Zombies
 * und Hindernisse, simuliert Waffe, Kriecher, Schaeden, Kraefte und Drift.
 */
final class World {
  /**
   * Length of one segment in world units; distance divided by SEG gives the segment index used for
   * every ring lookup.
   */
  static final float SEG = 200f;
  static final int GEN_AHEAD = 48;
  /**
   * Must stay a power of two so that i & MASK wraps indices. Update keeps generation only about
   * 248 segments ahead, well inside the ring.
   */
  static final int RING = 1024;
  static final int MASK = RING - 1;
  static final int DRAW = 200;

  static final float CAM_H = 1000f;
  static final float DEPTH = 0.84f;
  /**
   * Zombie approach speeds in world units per second; update subtracts spd * dt from an object's
   * z.
   */
  static final float WALK_SPEED = 58f;
  static final float RUN_SPEED = 526.00006f;

  /**
   * Codes below BARREL are creatures. Many checks use type < BARREL for creature and type >=
   * BARREL for obstacle, so new codes must respect that split.
   */
  static final int MUTANT = 0, BOMBER = 1, CLAW = 2, CLINGER = 3;
  /**
   * genSeg writes decoration values 1 to 6 into deco, which matches this range of codes.
   */
  static final int D_ROCK = 2, D_CACTUS = 3, D_POST = 4, D_TIRES = 5, D_SKULL = 6, D_TREE = 1;
  static final int BARREL = 10, WRECK = 11, BLOCK = 12;

  /**
   * TURN_LEN is the sharp curve's length in segments, TURN_WARN the gap between planning a turn
   * and its start, and SWIPE_WINDOW how many segments before the start a swipe counts.
   */
  static final int TURN_LEN = 30;
  static final int TURN_WARN = 40;
  static final int SWIPE_WINDOW = 26;
  /**
   * Kills needed to fill the meter, reduced by 1.5 per level of save.upg[2]; level 2 gives 11.
   */
  private static final float KILLS_PER_FILL = 14f;

  /** Effekt-Ausgang: die Welt simuliert nur, die Ausgabe uebernimmt die Implementierung. */
  interface Fx {
    void text(String t, int color);
    void boom(float dx);
    void sparks(int side);
    void sound(int id);
    /**
     * wx is the lateral road position and wz the distance along the track, the same units as Obj.x
     * and Obj.z.
     */
    void splat(int type, float wx, float wz, boolean heavy);
    void coin(int amount, float dx);
    void explosion(float wx, float wz);
    void bolt(float wx, float wz);
  }

  // ---- Fahrzeug ----
  final Save save;
  final Fx fx;
  final boolean demo;
  final int stage;
  final Random rnd;
  final int car;
  final int tMotor, tArmor, tRam, tGun;
  /**
   * Armor 4 gives dmgMul 0.8; ram 3 gives ramMul 0.64.
   */
  private final float dmgMul, ramMul; // Schadensfaktoren aus Panzerung und Rammbock
  /**
   * In endless mode (stage 0) goal is Float.MAX_VALUE, so finish and horde never trigger;
   * otherwise the horde starts at 80% of the goal.
   */
  final float goal, hordeFrom;
  final float maxHp;
  float hp;
  final float carSpeed, handling;

  // ---- Fortschritt ----
  float pos;      // Fahrtstrecke
  float speed;
  /**
   * Lateral position in road half-widths, clamped to plus or minus EDGE each tick.
   */
  float px;       // Spiellinie (Kurven-relativ)
  float bgOff;    // Hintergrund-Scroll
  float shakeT;
  int swipe;      // 0/-1/+1 = Wischen vom letzten Frame
  float steerVis;
  /**
   * Fill level from 0 to 1. Reaching 1 resets it and triggers autoPower.
   */
  float meter;
  private float meterGain = 1f;
  int chain, maxChain;
  /**
   * Seconds left before the chain breaks; each kill refills it to 2.2.
   */
  float chainT;
  float nitroT, nitroTime;
  float electroT;
  private float gunCooldown;
  /**
   * Position of the last gun target, kept for drawing the shot.
   */
  float gunX, gunZ;
  Obj gunTarget;
  boolean dead;
  boolean revived;
  boolean vulnerable; // Demo: Schaden nur, wenn gesetzt
  boolean bossSpawned, hordeAnnounced, finished;
  float runTime;

  // ---- Szene (Ringpuffer) ----
  final float[] curve = new float[RING];
  final byte[] deco = new byte[RING];
  final float[] decoX = new float[RING];
  final byte[] sign = new byte[RING]; // +1/-1 Kurvenvorwarnung
  /**
   * World coordinates and heading at each segment's start, filled in generation order and
   * interpolated by frame.
   */
  final double[] segX = new double[RING], segZ = new double[RING];
  final float[] segH = new float[RING];
  final ArrayList<Obj> objs = new ArrayList<>();
  final ArrayList<Turn> turns = new ArrayList<>();

  // ---- Lauf-Statistik ----
  int kills, barrelsShot, drifts, crashes, gunShots;
  int zombiesSpawned, electroBombers;
  int runCoins;
  private int lastMile;

  /**
   * A creature or obstacle on the track. z is its distance along the track, x its lateral position
   * (plus or minus 1 at the road edges) and vx its lateral drift. spd is its approach speed and t
   * an animation clock started at a random phase. passed marks that it has been resolved against
   * the car, or taken out by gun or bolt, so it is handled only once. hp matters only for CLAW,
   * boss and BARREL.
   */
  static final class Obj {
    int type;
    float z, x, spd, t, vx;
    float rate = 1f;
    int hp = 1, maxHp = 1;
    boolean dead, runner, boss, passed;
    float yaw = Float.NaN; // Blickrichtung (NaN bis zum ersten Frame)
    float blend = 1f;      // Animations-Ueberblendung
    int anim = -1, prevAnim = -1;
    float animT, prevT;
  }

  // Geplante Kurve: Startsegment, Richtung und Ergebnis des Wischens.
  static final class Turn {
    int start, dir;
    /**
     * resolved is set once by resolveTurn; success decides whether update pulls the car back to
     * centre during the curve.
     */
    boolean resolved, success;
  }

  static final float ROAD_W = 1000f;
  static final float EDGE = 0.88f;
  /**
   * Tangent of the gun cone's half-angle. A target is in the cone when its lateral offset in world
   * units, dx times ROAD_W, is at most GUN_TAN times its distance ahead.
   */
  private static final float GUN_TAN = (float) Math.tan(0.52f);
  /**
   * Share of maxHp lost on a missed turn.
   */
  private static final float TURN_CRASH = 0.45f;
  static final float MILE = 300_000f; // 1500 Segmente
  /**
   * Offset from pos to the camera line where objects are resolved and the gun measures distance.
   */
  static final float PLAYER_Z = 840f; // CAM_H * DEPTH

  World(Save save, Fx fx, boolean demo, long seed) {
    this(save, fx, demo, seed, 0);
  }

  /**
   * Reads the four tuning levels of the selected car. Armor 2 gives dmgMul 0.9 and maxHp times
   * 1.3. generateUpTo must run last because genSeg reads nextTurnAt.
   */
  World(Save save, Fx fx, boolean demo, long seed, int stage) {
    this.save = save;
    this.fx = fx;
    this.demo = demo;
    this.stage = stage;
    rnd = new Random(seed);
    car = save.car;
    tMotor = save.tune[car][0];
    tArmor = save.tune[car][1];
    tRam = save.tune[car][2];
    tGun = save.tune[car][3];
    dmgMul = 1f - tArmor * 0.05f;
    ramMul = 1f - tRam * 0.12f;
    goal = stage > 0 ? Data.stageMiles(stage) * MILE : Float.MAX_VALUE;
    hordeFrom = goal * 0.8f;
    maxHp = Data.CAR_HP[car] * (1f + tArmor * 0.15f);
    hp = maxHp;
    carSpeed = Data.CAR_SPEED[car];
    handling = Data.CAR_HANDLING[car];
    nextTurnAt = demo ? 110 : 200; // Demo bekommt frueher die erste Kurve
    speed = demo ? 3000f : 1200f;
    generateUpTo(GEN_AHEAD + DRAW);
  }

  /** Kurvenkruemmung eines Segments. */
  float curveAt(int seg) {
    // Valid only for segments among the last RING generated; older slots are overwritten.
    return curve[seg & MASK];
  }

  /**
   * Weltposition und Richtung bei Strecke s: out = {wx, wz, heading}.
   */
  void frame(double s, double[] out) {
    double fs = s / SEG;
    int i0 = (int) Math.floor(fs);
    if (i0 < 0) {
      out[0] = 0;
      out[1] = s;
      out[2] = 0;
      return;
    }
    double ft = fs - i0;
    int a = i0 & MASK, b = (i0 + 1) & MASK;
    out[0] = segX[a] + (segX[b] - segX[a]) * ft;
    out[1] = segZ[a] + (segZ[b] - segZ[a]) * ft;
    out[2] = segH[a] + (segH[b] - segH[a]) * ft;
  }

  /**
   * Uniform value in [min, max), drawn from the seeded rnd so that a seed reproduces the same
   * track.
   */
  private float randRange(float min, float max) {
    return min + rnd.nextFloat() * (max - min);
  }

  // ---- Generierung ----
  // Strecke aus Stuecken mit Halbwellen-Sinus-Kruemmung; in Abstaenden eine scharfe Kurve,
  // die per Wischen genommen werden muss.
  private int gen;
  /**
   * pieceAt and pieceLen bound the current normal piece. nextTurnAt is the segment from which the
   * next sharp turn gets planned. genState is 1 from planning until the turn ends.
   */
  private int pieceAt, pieceLen = 40, nextTurnAt;
  private float pieceCurve;
  private int genState, turnDir, turnStart;
  private double genX, genZ, genHeading;

  /**
   * Builds segments strictly in order, because genSeg carries position, heading, piece state and
   * spawn cooldowns from one segment to the next.
   */
  private void generateUpTo(int seg) {
    while (gen <= seg) genSeg(gen++);
  }

  private void genSeg(int i) {
    int idx = i & MASK;
    // The ring slot may hold an old segment, so its sign and decoration are cleared first.
    sign[idx] = 0;
    deco[idx] = 0;
    float dist = i * SEG;
    float prog = dist / MILE;

    // Neues Stueck: entweder die naechste scharfe Kurve (mit Vorwarnung) oder ein
    // normales Stueck mit zufaelliger Kruemmung (35% gerade).
    if (genState == 0 && i >= pieceAt + pieceLen) {
      // Planning a turn fixes its start TURN_WARN segments ahead and queues it. Turns therefore
      // enter the list in increasing start order.
      if (i >= nextTurnAt) {
        genState = 1;
        turnDir = rnd.nextBoolean() ? 1 : -1;
        turnStart = i + TURN_WARN;
        Turn t = new Turn();
        t.start = turnStart;
        t.dir = turnDir;
        turns.add(t);
      } else {
        pieceAt = i;
        // Normal pieces last 40 to 109 segments.
        pieceLen = 40 + rnd.nextInt(70);
        pieceCurve = rnd.nextFloat() < 0.35f ? 0 : randRange(1.2f, 3.4f) * (rnd.nextBoolean() ? 1 : -1);
      }
    }
    float c = 0;
    boolean turnZone = false;
    if (genState != 0) {
      // After the curve comes a straight piece of TURN_LEN segments. The next turn is planned 260
      // to 559 segments later, minus 25 per mile driven, capped at 120: at 2 miles that is 50
      // fewer.
      if (i >= turnStart + TURN_LEN) {
        genState = 0;
        pieceAt = i;
        pieceLen = TURN_LEN;
        pieceCurve = 0;
        // nach der Kurve ein gerades Stueck, dann die naechste Kurve (mit der Strecke frueher)
        nextTurnAt = i + 260 + rnd.nextInt(300) - (int) Math.min(prog * 25, 120);
      } else if (i >= turnStart) {
        // scharfe Kurve; hier keine Spawns
        c = turnDir * 8.5f * (float) Math.sin((i - turnStart) / (float) TURN_LEN * Math.PI);
        turnZone = true;
      } else {
        // Warning signs land where the distance to the start is a multiple of 6 (36, 30, down to
        // 6). Planning happens 40 segments before the start, so each turn gets six signs.
        if ((turnStart - i) % 6 == 0) sign[idx] = (byte) turnDir;
        // The last 15 segments before the start also count as turn zone: no spawns, and the
        // heading factor is stronger.
        turnZone = turnStart - i < 16; // kurz vor der Kurve keine Spawns
      }
    } else {
      float tt = (i - pieceAt) / (float) pieceLen;
      c = pieceCurve * (float) Math.sin(tt * Math.PI);
    }
    curve[idx] = c;
    segX[idx] = genX;
    segZ[idx] = genZ;
    segH[idx] = (float) genHeading; // Heading am Segmentanfang
    // Heading je Segment aendern, Position ueber das mittlere Heading fortschreiben
    double hdg = -c * (turnZone ? 0.0095 : 0.0035);
    double mid = genHeading + 0.5 * hdg;
    genX += Math.sin(mid) * SEG;
    genZ += Math.cos(mid) * SEG;
    genHeading += hdg;

    // Decoration appears on 22% of segments without a warning sign, placed 1.35 to 2.8 half-widths
    // to either side.
    if (sign[idx] == 0 && rnd.nextFloat() < 0.22f) {
      deco[idx] = (byte) (1 + rnd.nextInt(6));
      decoX[idx] = (rnd.nextBoolean() ? 1 : -1) * randRange(1.35f, 2.8f);
    }

    // The first 50 segments and all turn zones stay free of spawns.
    if (i >= 50 && !turnZone) {
      if (stage > 0) {
        // nach dem Ziel (plus Puffer) keine Spawns mehr
        if (dist > goal + 4000) return;
        boolean horde = dist > hordeFrom;
        // Density starts at 1 for stage 1, rises by 0.6 per stage up to 5, and adds 1.5 during the
        // horde. The prog argument of 2.6 passes every type threshold in spawn, while 0.3 passes
        // none.
        float den = Math.min(5f, 1f + (stage - 1) * 0.6f) + (horde ? 1.5f : 0f);
        spawn(i, den, stage >= 2 ? 2.6f : 0.3f); // Bomber, Kriecher und Brute erst ab Stage 2
        // Caps the pack cooldown at 4 segments so that packs arrive faster in the horde.
        if (horde && packCd > 4) packCd = 4; // Die Horde rollt sofort
        // Boss ab Stage 2: dick und langsamer, kurz vor dem Ziel
        if (!bossSpawned && stage >= 2 && dist > goal - 14_000) {
          bossSpawned = true;
          Obj b = add(CLAW, dist, randRange(-0.3f, 0.3f));
          b.boss = true;
          b.hp = b.maxHp = 16 + stage * 5;
          b.spd *= 0.8f;
        }
      } else {
        // In endless mode density is the miles driven, capped at 5, and raw miles gate the types:
        // bombers after 0.7, clingers after 2, brutes after 2.5.
        spawn(i, Math.min(prog, 5f), prog);
      }
    }
  }

  /**
   * Cooldowns in segments, decremented once per spawn call.
   */
  private int packCd, obstCd;

  private void spawn(int i, float den, float prog) {
    float z = i * SEG;

    // Mutanten-Rudel: mehrere nah beieinander, danach Abklingzeit
    if (packCd > 0) packCd--;
    // At density 2 a pack appears with probability 0.048. Its size is 3 to density plus 5, spread
    // over 1400 units around a shared lane.
    if (packCd == 0 && rnd.nextFloat() < 0.01f * den + 0.028f) {
      int n = 3 + rnd.nextInt((int) den + 3);
      float side = randRange(-0.5f, 0.5f);
      for (int k = 0; k < n; k++) {
        add(MUTANT, z + randRange(0, 1400), clamp(side + randRange(-0.35f, 0.35f), -0.95f, 0.95f));
      }
      packCd = 12;
    } else if (rnd.nextFloat() < 0.03f) {
      add(MUTANT, z, randRange(-0.9f, 0.9f)); // gelegentlicher Einzelwalker
    }
    if (prog > 0.7f && rnd.nextFloat() < 0.003f * den + 0.004f) add(BOMBER, z, randRange(-0.8f, 0.8f));
    if (prog > 2f && rnd.nextFloat() < 0.002f * den + 0.005f) add(CLINGER, z, randRange(-0.9f, 0.9f));
    if (prog > 2.5f && rnd.nextFloat() < 0.002f * den + 0.004f) add(CLAW, z, randRange(-0.7f, 0.7f));

    // Hindernisse mit Abklingzeit; bei hoher Dichte ggf. ein zweites Fass versetzt dahinter
    if (obstCd > 0) obstCd--;
    // Obstacle chance is 0.018 at density 1 and 0.038 at density 3. The lane is left, centre or
    // right at 0.6, and the type is BARREL, WRECK or BLOCK.
    if (obstCd == 0 && rnd.nextFloat() < Math.min(den, 3f) * 0.008f + 0.008f + den * 0.002f) {
      float side = (rnd.nextInt(3) - 1) * 0.6f;
      add(BARREL + rnd.nextInt(3), z, side + randRange(-0.08f, 0.08f));
      // The extra barrel sits 400 units further on, in a lane other than the first obstacle's.
      if (den > 2f && rnd.nextFloat() < 0.3f) add(BARREL, z + 400, side == 0 ? (rnd.nextBoolean() ? 0.6f : -0.6f) : 0);
      // Density 3 gives a cooldown of 8 segments; density 5 or more hits the floor of 5.
      obstCd = Math.max(5, 12 - (int) (den * 1.5f));
    }
  }

  private Obj add(int type, float z, float x) {
    Obj o = new Obj();
    o.type = type;
    o.z = z;
    o.x = x;
    o.t = rnd.nextFloat() * 10f;
    if (type < BARREL) {
      // Every creature except the mutant is a runner.
      o.runner = type != MUTANT || rnd.nextFloat() < 0.25f; // ~25% der Mutanten rennen
      o.rate = o.runner ? randRange(0.85f, 1.05f) : randRange(0.9f, 1.5f);
      // For CLAW the two speed factors combine to 1.0125, while its animation rate is cut by 0.75
      // below.
      o.spd = (o.runner ? RUN_SPEED : WALK_SPEED) * o.rate * (type == CLAW ? 1.35f : 1f)
          * (type == CLAW ? 0.75f : 1f);
      if (type == CLAW) o.rate *= 0.75f;
      // Seitliche Drift: Renner staerker als Walker
      o.vx = o.runner ? randRange(-0.12f, 0.12f) : randRange(-0.04f, 0.04f);
      if (type == CLAW) {
        // Brute hp: 3 in endless mode, 6 in stage 2. The boss overrides this value later.
        o.hp = o.maxHp = 3 + Math.round(Math.max(0, stage) * 1.5f);
      }
      zombiesSpawned++;
    } else if (type == BARREL) {
      o.hp = o.maxHp = 2; // zwei MG-Treffer bringen das Fass zur Explosion
    }
    objs.add(o);
    return o;
  }

  // ---- Spiel-Tick ----
  private static float clamp(float v, float a, float b) {
    return Math.max(a, Math.min(b, v));
  }

  void update(float dt, float steer) {
    // Keeps generation 248 segments past pos. That covers the camera line a few segments ahead and
    // the DRAW range beyond it.
    generateUpTo((int) (pos / SEG) + GEN_AHEAD + DRAW);

    if (shakeT > 0) shakeT -= dt;

    // While dead, only rolling out and deathT run; no objects, turns or gun.
    if (dead) {
      // Tod: weiterrollen und ausbremsen, deathT zaehlt mit
      deathT += dt;
      speed = Math.max(0, speed - 4000f * dt);
      pos += speed * dt;
      return;
    }

    float prog = pos / MILE;
    float target;
    // Zieltempo: in Stages nach Stage und Fortschritt, sonst nach gefahrener Strecke
    if (stage > 0) {
      // Stage 3, halfway to the goal, carSpeed 1 gives 4400 + 200 + 150 = 4750.
      target = (4400 + Math.min(stage - 1, 16) * 100 + Math.min(1f, pos / goal) * 300) * carSpeed;
    } else {
      // Endless mode adds 450 per mile up to 8 miles, reaching 8000 times carSpeed.
      target = (4400 + Math.min(prog, 8f) * 450) * carSpeed;
    }
    // Motor-Level: Beschleunigung UND Spitze steigen je Ausbaustufe.
    target *= 1f + tMotor * 0.04f;
    if (demo) target *= 0.75f;
    if (nitroT > 0) {
      target *= 1.55f;
    }
    if (speed < target) {
      // Accelerates at 2000 per second, plus 15% per motor level, or 7000 under nitro. Above the
      // target it slows by 2500 per second.
      speed = Math.min(target, speed + (nitroT > 0 ? 7000f : 2000f * (1f + 0.15f * tMotor)) * dt);
    } else {
      speed = Math.max(target, speed - 2500f * dt);
    }

    // Objects are resolved against the camera line at the new position. The gun aims from this
    // camZ before pos is updated.
    float nextPos = pos + speed * dt;
    float camZ = nextPos + PLAYER_Z;
    int segIdx = (int) (camZ / SEG);
    if (stage > 0 && !finished) {
      if (!hordeAnnounced && camZ > hordeFrom) {
        hordeAnnounced = true;
        fx.text("DIE HORDE KOMMT!", 0xFFFF5533);
        fx.sound(Sfx.CRASH);
      }
      // Ziel erreicht: kurz Nitro
      if (camZ >= goal) {
        finished = true;
        nitroT = Math.max(nitroT, 3f);
        fx.text("ZIEL ERREICHT!", 0xFF7CD31E);
        fx.sound(Sfx.POWER);
      }
    }
    if (tGun > 0) gun(dt, camZ);
    pos = nextPos;

    runTime += dt;
    if (nitroT > 0) {
      nitroT -= dt;
      nitroTime += dt;
    }
    if (electroT > 0) electroT -= dt;
    if (driftT > 0) driftT -= dt;

    // Relies on turns being ordered by start. A turn is dropped 4 segments after its curve ends.
    while (!turns.isEmpty() && segIdx >= turns.get(0).start + TURN_LEN + 4) {
      turns.remove(0); // weit passierte Kurven entfernen
    }
    Turn turn = turns.isEmpty() ? null : turns.get(0);

    // In demo mode the autopilot replaces steer and may set swipe itself.
    if (demo) steer = autopilot(camZ, turn, segIdx);

    // Kurvenausgang: Wischgeste oder Abdrift entscheiden ein Mal
    if (turn != null && !turn.resolved) {
      // A swipe is accepted from SWIPE_WINDOW segments before the turn start, and the first swipe
      // decides, right or wrong.
      if (swipe != 0 && segIdx >= turn.start - SWIPE_WINDOW) {
        resolveTurn(turn, swipe == turn.dir);
      } else if (segIdx > turn.start + 2) {
        resolveTurn(turn, false); // Kurve wurde verpasst → Crash
      }
    }
    // Consumes the swipe every tick, so one gesture counts once and swipes outside the window are
    // lost.
    swipe = 0;

    // The turn region spans 2 extra segments on each side of the curve.
    boolean inTurn = turn != null && segIdx >= turn.start - 2 && segIdx < turn.start + TURN_LEN + 2;
    float spdNorm = speed / 5000f;

    // Smooths the displayed steering toward the input at a rate of about 8 per second.
    steerVis += (steer - steerVis) * Math.min(1f, dt * 8f);
    px += steer * 1.9f * handling * dt;
    float c = curveAt(segIdx);
    if (inTurn) {
      // Nach gelungenem Drift zur Mitte ziehen, beim Crash nicht.
      if (turn.success) px -= px * Math.min(1f, 2.5f * dt);
    } else {
      // Outside turns, curvature pushes the car outward in proportion to speed. Inside turns the
      // centring pull above replaces this.
      px -= dt * spdNorm * c * 0.25f; // Kurve drueckt nach aussen
    }
    bgOff += c * spdNorm * dt * 0.06f;

    // Fahrbahnrand: bremst und kratzt Kriecher ab
    if (px > EDGE) {
      px = EDGE;
      edge(1, dt);
    } else if (px < -EDGE) {
      px = -EDGE;
      edge(-1, dt);
    } else {
      scrapeR = scrapeL = 0;
    }

    // Each attached clinger drains 3.5 hp per second.
    if (clingL + clingR > 0) hurt((clingL + clingR) * 3.5f * dt, false);

    // When the chain timer runs out the chain resets. The meter then decays at 0.03 per second.
    if (chainT > 0 && (chainT -= dt) <= 0) chain = 0;
    if (chain == 0) meter = Math.max(0, meter - 0.03f * dt);

    // Iterates backwards so that removal does not skip entries. Objects go once dead or within 50
    // units past pos.
    for (int i = objs.size() - 1; i >= 0; i--) {
      Obj o = objs.get(i);
      if (o.dead || o.z < pos + 50) {
        objs.remove(i);
        continue;
      }
      o.t += dt;
      if (o.type < BARREL) {
        float dz = o.z - camZ;
        // Kriecher und Brute steuern auf die Spielerlinie
        if (dz > 0 && dz < 2800 && (o.type == CLAW || o.type == CLINGER)) {
          float maxv = o.type == CLINGER ? 0.8f : 0.3f;
          float tx = clamp((px - o.x) * 3f, -maxv, maxv);
          o.vx += (tx - o.vx) * Math.min(1f, dt * 3f);
        }
        o.x += o.vx * dt; // seitliche Bewegung, am Rand abprallen
        if (o.x > 1f) {
          o.x = 1f;
          o.vx = -Math.abs(o.vx);
        } else if (o.x < -1f) {
          o.x = -1f;
          o.vx = Math.abs(o.vx);
        }
        // Only objects within 40000 ahead approach; farther ones wait at their spawn distance.
        if (dz > 0 && dz < 40000) o.z -= o.spd * dt;
      }
      // Each object is resolved exactly once. If that kills the car, the tick ends before the mile
      // reward.
      if (!o.passed && o.z <= camZ) {
        o.passed = true;
        resolve(o);
        if (dead) return;
      }
    }

    // Mile n pays 10n coins, e.g. 30 at mile 3, without the upgrade or premium multipliers used by
    // reward.
    int mile = (int) (pos / MILE);
    if (mile > lastMile) {
      lastMile = mile;
      int reward = mile * 10;
      runCoins += reward;
      if (!demo) save.coins += reward;
      fx.text("MEILE " + mile + "!  +" + reward, 0xFFFFD23F);
      fx.sound(Sfx.COIN);
    }
  }

  private void resolveTurn(Turn t, boolean drifted) {
    t.resolved = true;
    t.success = drifted;
    if (drifted) {
      drifts++;
      driftT = 1.3f;
      driftDir = t.dir;
      reward(5);
      fx.text("DRIFT!  +5", 0xFF7DE3FF);
      fx.sound(Sfx.SKID);
    } else {
      crashes++;
      nitroT = 0;
      chain = 0;
      chainT = 0;
      meter = 0;
      // nitroT is cleared before hurt, so the crash damage is not swallowed by the nitro guard.
      speed *= 0.35f;
      shakeT = 0.5f;
      hurt(maxHp * TURN_CRASH, true);
      fx.boom(t.dir * 0.8f);
      fx.text("CRASH!", 0xFFFF5040);
      fx.sound(Sfx.CRASH);
    }
  }

  int driftDir;
  float driftT;
  float deathT;
  int scraped;
  float scrapeL, scrapeR; // Kratz-Zeit am jeweiligen Rand
  private void edge(int side, float dt) {
    // Touching the edge costs 35% of speed per second.
    speed -= speed * 0.35f * dt;
    if ((side > 0 ? clingR : clingL) > 0) {
      // Kriecher an dieser Seite: nach 0.3s am Rand faellt einer ab
      float s = side > 0 ? (scrapeR += dt) : (scrapeL += dt);
      fx.sparks(side);
      // After 0.3 s of scraping on a side with clingers, one drops off and counts as a 4-point
      // kill; the timer then restarts.
      if (s > 0.3f) {
        if (side > 0) { clingR--; scrapeR = 0; } else { clingL--; scrapeL = 0; }
        scraped++;
        count(4);
        fx.splat(CLINGER, px + side * 0.3f, pos + PLAYER_Z, true);
        fx.sound(Sfx.SPLAT);
        fx.text("ABGEKRATZT!", 0xFFB6F07A);
      }
    } else {
      // Without clingers, sparks fire at random, about 12 per second on average.
      if (rnd.nextFloat() < dt * 12f) fx.sparks(side);
    }
  }

  private void resolve(Obj o) {
    float dx = o.x - px;
    // Contact needs the lateral gap to be below the car's half width plus the object's half width
    // from half().
    boolean hit = Math.abs(dx) < Data.CAR_HALF[car] + half(o.type);
    switch (o.type) {
      case MUTANT -> {
        if (hit) {
          kill(o, 2);
          // Mutants hurt only in stages: 0.8 in stage 1, 1.9 in stage 3, scaled by ram and armor.
          if (stage > 0) hurt((0.8f + (stage - 1) * 0.55f) * ramMul * dmgMul, false);
        }
      }
      case BOMBER -> {
        if (hit) {
          kill(o, 5);
          fx.boom(dx);
          fx.sound(Sfx.BOOM);
          hurt(28 * dmgMul, true);
        }
      }
      case CLAW -> {
        if (hit) {
          // Ramming a brute costs 8 plus 3 per remaining hp, e.g. 26 at hp 6 before multipliers.
          // Outside stages only the boss hurts.
          if (stage > 0 || o.boss) hurt((8 + o.hp * 3f) * ramMul * dmgMul, true);
          if (o.boss) fx.text("BOSS ERLEDIGT!  +40", 0xFFFFD23F);
          kill(o, o.boss ? 40 : 8);
        } else if (Math.abs(dx) < Data.CAR_HALF[car] + half(o.type) + 0.3f && nitroT <= 0 && !demo) {
          hurt(15 * dmgMul, true);
          fx.text("BRUTE-HIEB!", 0xFFFF5555);
          fx.sound(Sfx.CRASH);
        }
      }
      case CLINGER -> {
        if (hit) {
          kill(o, 4);
        } else if (Math.abs(dx) < Data.CAR_HALF[car] + half(o.type) + 0.35f) {
          attach(o, dx);
        }
      }
      default -> {
        if (hit) {
          o.dead = true;
          // Under nitro, obstacles break without slowing the car or doing damage.
          if (nitroT > 0) {
            nitroSmash++;
            reward(3);
            fx.boom(dx);
            fx.sound(Sfx.BOOM);
            fx.text("ZERLEGT!  +3", 0xFF33C4FF);
            return;
          }
          speed *= 0.55f;
          switch (o.type) {
            case BARREL -> {
              fx.boom(dx);
              fx.sound(Sfx.BOOM);
            }
            case WRECK -> {
              fx.sound(Sfx.CRASH);
              fx.sparks(dx > 0 ? 1 : -1);
            }
            default -> {
              fx.sound(Sfx.CRASH);
              fx.sparks(dx > 0 ? 1 : -1);
            }
          }
          // Base damage is 20 for barrels, 30 for wrecks and 35 for any other obstacle type.
          float rdmg = o.type == BARREL ? 20 : o.type == WRECK ? 30 : 35;
          hurt(rdmg * ramMul * dmgMul, true);
        }
      }
    }
  }

  int nitroSmash;

  // ---- MG: automatische Zielsuche ----
  private void gun(float dt, float camZ) {
    if (gunTarget != null && (gunTarget.dead || gunTarget.passed)) {
      gunTarget = null;
    }
    if (gunCooldown > 0) gunCooldown -= dt;
    if (gunCooldown > 0 || dead) return;
    // Lock range is 200 times the GUN_RANGE entry for the current gun level.
    float lockRange = Data.GUN_RANGE[tGun] / 0.005f;
    // Ziel mit kleinstem gewichteten Abstand: Bomber, Faesser und Brute bevorzugt
    Obj best = null;
    float bestScore = Float.MAX_VALUE;
    for (int i = 0; i < objs.size(); i++) {
      Obj o = objs.get(i);
      if (o.dead || o.passed) continue;
      float dz = o.z - camZ;
      if (dz < 400 || dz > lockRange) continue; // ausserhalb der Reichweite
      if (Math.abs(o.x - px) * ROAD_W > GUN_TAN * dz) continue; // ausserhalb des Konus
      float prio;
      if (o.type < BARREL) {
        // nur Ziele auf der Fahrbahn
        if (Math.abs(o.x) > 1.05f) continue;
        prio = o.type == BOMBER ? 0.4f : o.type == CLAW ? 0.6f : 1f;
      } else if (o.type == BARREL && Math.abs(o.x - px) < Data.CAR_HALF[car] + 0.3f && dz < 0.8f * lockRange) {
        prio = 0.5f; // Faesser in der eigenen Spur
      } else {
        continue;
      }
      // Lower scores win. A bomber 1000 ahead scores 400 and beats a mutant 500 ahead.
      float score = dz * prio;
      if (score < bestScore) {
        bestScore = score;
        best = o;
      }
    }
    if (best == null) return;
    gunTarget = best;
    // One shot per pick, then a cooldown of 1 / GUN_RATE seconds.
    gunCooldown = 1f / Data.GUN_RATE[tGun];
    gunShots++;
    fx.sound(Sfx.SHOT);
    gunX = best.x;
    gunZ = best.z;
    best.hp -= Data.GUN_DMG[tGun];
    if (best.hp <= 0) {
      // Marked passed so that update does not resolve the dead target against the car.
      best.passed = true;
      if (best.type == BARREL) {
        explodeBarrel(best);
      } else {
        if (best.type == BOMBER) fx.text("BOMBE ENTSCHAERFT!", 0xFF55D8FF);
        if (best.boss) fx.text("BOSS ERLEDIGT!  +40", 0xFFFFD23F);
        kill(best, best.boss ? 40 : best.type == CLAW ? 8 : best.type == BOMBER ? 5 : 2);
      }
    } else if (best.type < BARREL) {
      fx.splat(best.type, best.x, best.z, false);
    }
  }

  // ---- Fass-Explosion: Kettenreaktion ----
  private void explodeBarrel(Obj b) {
    b.dead = true;
    barrelsShot++;
    fx.explosion(b.x, b.z);
    fx.sound(Sfx.BOOM);
    shakeT = Math.max(shakeT, 0.25f);
    fx.text("FASS GESPRENGT!", 0xFFFFB02E);
    reward(3);
    // Kills durch die Explosion fuellen die Anzeige nur halb
    meterGain = 0.5f;
    // Kettenreaktion: nahe Gegner sterben mit
    for (int i = 0; i < objs.size(); i++) {
      Obj o = objs.get(i);
      if (o.dead || o.passed || o.type >= BARREL) continue;
      // The blast takes every creature within 0.45 laterally and 1200 along the track.
      if (Math.abs(o.x - b.x) < 0.45f && Math.abs(o.z - b.z) < 1200) {
        o.passed = true;
        kill(o, o.boss ? 40 : o.type == CLAW ? 8 : o.type == BOMBER ? 5 : 2);
      }
    }
    meterGain = 1f;
  }

  // ---- Kriecher haengen seitlich am Auto (max. 2 je Seite) ----
  int clingL, clingR;
  private void attach(Obj o, float dx) {
    // Under nitro or in demo a grab becomes an instant kill.
    if (nitroT > 0 || demo) {
      kill(o, 4);
      return;
    }
    int side = dx >= 0 ? 1 : -1;
    // At most two clingers per side; an extra one is ignored and stays on the track.
    if (side > 0 ? clingR >= 2 : clingL >= 2) return; // Seite bereits voll
    o.dead = true;
    if (side > 0) clingR++;
    else clingL++;
    fx.text("KRIECHER AM AUTO!", 0xFFFF8A3D);
    fx.sound(Sfx.SPLAT);
  }

  private void kill(Obj o, int basePoints) {
    o.dead = true;
    fx.splat(o.type, o.x, o.z, true);
    fx.sound(Sfx.SPLAT);
    int before = runCoins;
    count(basePoints);
    // The coin popup shows only the whole coins gained by this kill; fractions stay in coinFrac.
    if (runCoins > before) fx.coin(runCoins - before, o.x - px);
  }

  private float coinFrac;

  private void count(int points) {
    kills++;
    reward(points);
    // Kette laeuft weiter, solange chainT noch nicht abgelaufen ist
    chain = chainT > 0 ? chain + 1 : 1;
    chainT = 2.2f;
    if (chain > maxChain) maxChain = chain;
    // Announces chains of 3, then every multiple of 5.
    if (chain == 3 || chain == 5 || chain % 5 == 0 && chain > 0) {
      fx.text(chain + "er KETTE!", 0xFFFFB02E);
    }
    if (nitroT <= 0) {
      // At upg[2] level 0 each kill adds 1/14. Kills under nitro add nothing.
      meter += meterGain / (KILLS_PER_FILL - save.upg[2] * 1.5f);
    }
    if (meter >= 1f) {
      meter = 0;
      autoPower();
    }
  }

  private void reward(int base) {
    // The fraction carries over between calls. Base 5 with upg[3] level 1 gives 5.75 times
    // coinMul. At coinMul 1 that pays 5 and keeps 0.75.
    float total = coinFrac + base * (1f + save.upg[3] * 0.15f) * Data.coinMul(save.premium);
    int tot = (int) total;
    coinFrac = total - tot;
    runCoins += tot;
    if (!demo) save.coins += tot;
  }

  private void hurt(float dmg, boolean hard) {
    // Damage is ignored in demo unless vulnerable is set, under nitro, and once dead.
    if (demo && !vulnerable) return;
    if (nitroT > 0 || dead) return;
    hp -= dmg;
    if (hard) shakeT = 0.35f;
    if (hp <= 0) {
      hp = 0;
      dead = true;
      deathT = 0;
      shakeT = 0.6f;
      // Death drops all clingers, so they stop draining hp.
      clingL = clingR = 0;
      fx.boom(0);
      fx.sound(Sfx.BOOM);
    }
  }

  // ---- Kraefte ----
  private void autoPower() {
    int p;
    // Below 40% hp a full meter repairs with 40% chance; otherwise nitro or electro with equal
    // odds.
    if (hp < maxHp * 0.4f && rnd.nextFloat() < 0.4f) {
      p = 2; // bei Not Reparatur statt Buff
    } else {
      p = rnd.nextBoolean() ? 0 : 1;
    }
    activate(p);
  }

  /**
   * Returns false when dead, out of stock, or for a repair at full hp; otherwise consumes one
   * charge.
   */
  boolean usePower(int p) {
    if (dead || save.pw[p] <= 0) return false;
    if (p == 2 && hp >= maxHp) return false;
    save.pw[p]--;
    activate(p);
    return true;
  }

  private void activate(int p) {
    switch (p) {
      case 0 -> {
        // Nitro lasts 4 s plus 0.6 s per upg[1] level, e.g. 5.2 s at level 2.
        nitroT = 4f + save.upg[1] * 0.6f;
        fx.text("NITRO!", Data.PW_COLOR[0]);
        fx.sound(Sfx.POWER);
      }
      case 1 -> electro();
      default -> {
        // Restores 40% of maxHp, capped at maxHp.
        hp = Math.min(maxHp, hp + maxHp * 0.4f);
        fx.text("REPARIERT!", Data.PW_COLOR[2]);
        fx.sound(Sfx.POWER);
      }
    }
  }

  private void electro() {
    electroT = 0.45f;
    fx.sound(Sfx.ZAP);
    fx.text("ELEKTROSCHOCK!", Data.PW_COLOR[1]);
    float camZ = pos + PLAYER_Z;
    // Each bolt targets the nearest creature within 200 behind to 14000 ahead of the camera line,
    // with the same priority weights as the gun. Targets are marked passed and killed. The loop
    // stops early when no target remains.
    int bolts = Data.electroBolts(save.upg[4]);
    meterGain = 0; // Elektro-Kills laden die Anzeige nicht auf
    for (int i = 0; i < bolts; i++) {
      Obj best = null;
      float bestD = Float.MAX_VALUE;
      for (int j = 0; j < objs.size(); j++) {
        Obj o = objs.get(j);
        if (o.dead || o.passed || o.type >= BARREL) continue;
        if (o.z < camZ - 200 || o.z > camZ + 14000) continue;
        float d = Math.abs(o.z - camZ) * (o.type == BOMBER ? 0.4f : o.type == CLAW ? 0.6f : 1f);
        if (d < bestD) {
          bestD = d;
          best = o;
        }
      }
      if (best == null) break;
      fx.bolt(best.x, best.z);
      if (best.type == BOMBER) electroBombers++;
      best.passed = true;
      kill(best, best.type == CLAW ? 8 : best.type == BOMBER ? 5 : best.type == CLINGER ? 4 : 2);
    }
    // Every attached clinger is also cleared, each counting as a 4-point kill.
    while (clingL > 0) {
      clingL--;
      count(4);
      fx.splat(CLINGER, px - 0.3f, pos + PLAYER_Z, true);
    }
    while (clingR > 0) {
      clingR--;
      count(4);
      fx.splat(CLINGER, px + 0.3f, pos + PLAYER_Z, true);
    }
    meterGain = 1f;
  }

  // ---- Wiederbelebung ----
  void revive() {
    dead = false;
    revived = true;
    hp = maxHp;
    // A short nitro makes hurt ignore damage right after reviving.
    nitroT = 2.5f;
    speed = Math.max(speed, 2500f);
    // Hindernisse und Bomber direkt voraus entfernen
    float camZ = pos + PLAYER_Z;
    for (int i = 0; i < objs.size(); i++) {
      Obj o = objs.get(i);
      // Removes obstacles and bombers with z below camZ + 6000, which includes the ones directly
      // ahead.
      if (o.z < camZ + 6000 && (o.type >= BARREL || o.type == BOMBER)) {
        o.dead = true;
      }
    }
  }

  int turnPrompt() {
    int seg = (int) ((pos + PLAYER_Z) / SEG);
    for (int i = 0; i < turns.size(); i++) {
      Turn t = turns.get(i);
      if (t.resolved || seg < t.start - TURN_WARN || seg > t.start + 2) continue;
      // For a turn starting at segment 500, segment 470 returns the direction (warning) and
      // segment 480 returns twice the direction (swipe now).
      return seg >= t.start - SWIPE_WINDOW ? t.dir * 2 : t.dir; // ±2: jetzt wischen, ±1: Vorwarnung
    }
    return 0;
  }

  // ---- Autopilot (Demo) ----
  private float autopilot(float camZ, Turn turn, int seg) {
    // The demo swipes 12 segments before the start, inside SWIPE_WINDOW and always in the right
    // direction.
    if (turn != null && !turn.resolved && seg >= turn.start - 12) swipe = turn.dir;
    float target = 0, bestP = 1e9f;
    // naechsten Mutanten oder Brute ansteuern
    for (int i = 0; i < objs.size(); i++) {
      Obj o = objs.get(i);
      float dz = o.z - camZ;
      if (o.dead || o.passed || dz < 0 || dz > 5000) continue;
      if (o.type == MUTANT || o.type == CLAW) {
        if (dz < bestP) {
          bestP = dz;
          target = o.x;
        }
      }
    }
    // Bomber und Hindernisse nahe der Ziellinie umfahren
    for (int i = 0; i < objs.size(); i++) {
      Obj o = objs.get(i);
      float dz = o.z - camZ;
      if (o.dead || o.passed || dz < 0 || dz > 2400) continue;
      if (o.type >= BARREL || o.type == BOMBER) {
        // A bomber or obstacle within 0.6 of the target lane within 2400 ahead shifts the target
        // 0.75 toward the centre.
        if (Math.abs(o.x - target) < 0.6f) target = o.x > 0 ? o.x - 0.75f : o.x + 0.75f;
      }
    }
    // Steering is proportional to the gap to the target, clamped to plus or minus 1.
    return clamp((target - px) * 3f, -1f, 1f);
  }

  /** Art-abhaengige Hitbox-Halbbreite. */
  static float half(int type) {
    // Added to the car's half width in resolve. BLOCK and any unlisted type fall to the 0.18
    // default.
    return switch (type) {
      case MUTANT -> 0.08f;
      case BOMBER -> 0.085f;
      case CLAW -> 0.10f;
      case CLINGER -> 0.07f;
      case BARREL -> 0.085f;
      case WRECK -> 0.25f;
      default -> 0.18f;
    };
  }
}
