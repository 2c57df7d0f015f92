package game;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

// =====================================================================
// 继承 GameCanvas 并实现 Runnable；
// 接口 Runnable 只包含一个方法：public void run()；
// 基类 GameCanvas 的作用其实就是取代了 Canvas，主要实现双缓冲；
// =====================================================================

public final class BattleCanvas extends GameCanvas implements Runnable
{
    public static  boolean               running     = false;
    public static  BattleCanvas          instance;      // BattleCanvas 的实例
    public static  Display              display;
    public static long                 frameTime;      // 上一帧的持续时间
    private long                 lastFrameTime;
    public static  BattleQueue          battleQueue;
    public static  Player                 player;      // 游戏玩家
    public static  Vector      actionQueue = new Vector();      // 动作消息队列
    public static  int                   selectedIndex      = -1;      // 当前选中项
    public static  String                 inputText      = "";      // 用户输入
    public static  boolean                 inputDone      = false;      // 用户输入完成
    private static short     mapWidth;
    public static  short     tileWidth;
    public static  short     tileHeight;
    public static  short     screenHeight;
    private static short             lastKey2;
    private static short      lastTouchY;
    public static Hashtable      nameCache = new Hashtable();
    private static int                 pendingNpcId;
    private static boolean                 dirty3;
    public static  boolean                   dirty;
    private static byte                   maxEntries = 20;
    public static  short                   activeTaskId   =-1;
    public static  Actor[]             entities    = null;
    private static int                  selectedIndex2 = -1;
    private static int[][]          costs = null;
    private static Image   cachedImage;
    public static Sprite[]         avatars     = new Sprite[5];
    public static  boolean                 autoBattle;
    public static  boolean         autoBattleLocked;
    public static  byte           autoBattleLevel;
    public static  int                   autoTarget;
    public static  int                  battleIndex;
    public static  int                 pendingSkillId;
    private static     int         activePetIndex;


	/**
	 * Only the head of actionQueue is handled per call. It returns 0 when the queue is empty or
	 * battleIndex is above -1, and 3 when the head waits on battleQueue. Otherwise it returns the
	 * head's state after handling. With bOnlyComp set, a head whose done flag is false is left
	 * alone.
	 */
	private static byte runActionQueueHead(boolean bOnlyComp) {
		if(actionQueue.size()==0) {
			return 0;
		}
		
		if(battleIndex > -1) {
			return 0;
		}
		
		Message m = (Message)actionQueue.elementAt(0);
		
		if( bOnlyComp && m.done==false ) {
			return 0;
		}
		else {
			int[] r = null;
			// A fresh message (state 0) with an area is dropped unrun if that area does not
			// overlap the player's bounds.
			if( m.state()==0 && (r=m.getArea())!=null ) {
				int[] R=player.getBounds();
				if(rectsOverlap(r[0],r[1],r[2],r[3],R[0],R[1],R[2],R[3])==false) {
					removeTask(m);
					return 0;
				}
			}
			switch( m.kind() ) {
			case 0: {
				GameScreen gs=new GameScreen((byte)2);
				gs.sourceMap=activeTaskId;
				gs.targetMap=(short)m.values[0];
				if( gs.sourceMap==gs.targetMap ) {
					// 同一地图内直接移动
					Message m2=new Message(13, 3, 0);
					m2.values[0]=m.values[1];
					m2.values[1]=m.values[2];
					m2.values[2]=10;
					addMessage(m2);
				}
				else {
					if( m.values[1]<0 && m.values[2]<0 ) {
						gs.targetX=-1;
						gs.targetY=-1;
					}
					else {
						gs.targetX=(short)m.values[1];
						gs.targetY=(short)m.values[2];
						gs.targetFlag=m.values[3]==1;
					}
					// The snapshot is taken before mapLoaded is cleared and type 55 is sent. The
					// 50 ms pause comes before stopUpdates, and an interrupt only shortens it.
					byte[] bs=battleQueue.snapshot();
					GameScreen.mapLoaded=false;
					sendValues((byte)55,new Object[]{ new Short(activeTaskId), new Short(player.posX), new Short(player.posY), bs, new Boolean(false) }, false,0L);
					try {
						Thread.sleep(50L);
					}
					catch(InterruptedException e) {
					}
					stopUpdates();
					GameScreen.mapReady=false;
					showScreen(gs);
					display.setCurrent(instance);
				}
				removeTask(m);
				break;
			}
			case 1: {
				if( !wasPressed(4,true) && !wasPressed(9,true) ) {
					break;
				}
				// i1 is the next start index in args[1]. Once it reaches the array length the
				// message ends and keys are cleared.
				int i1=m.values[0]+m.values[2];
				m.values[2]=countGroupRun((Object[])m.args[1],i1,3);
				if( i1>=((Object[])m.args[1]).length ) {
					removeTask(m);
					clearKeys();
					break;
				}
				m.values[0]=i1;
				break;
			}
			case 2:
				if( !wasPressed(9,true) && !wasPressed(4,true) && m.values[0]>=0 ) {
					if( frameTime>75 ) {
						m.values[0]-=frameTime;
					}
					else {
						m.values[0]-=75;
					}
					break;
				}
				removeTask(m);
				clearKeys();
				break;
			case 3:
				// 按键选择第 1~10 项，未满足数量的按键不响应
				if(wasPressed(12,true)) {
					if( m.values[0]>=1 ) {
						selectedIndex=1;
						removeTask(m);
					}
				}
				else if(wasPressed(13,true)) {
					if( m.values[0]>=2 ) {
						selectedIndex=2;
						removeTask(m);
					}
				}
				else if(wasPressed(14,true)) {
					if( m.values[0]>=3 ) {
						selectedIndex=3;
						removeTask(m);
					}
				}
				else if(wasPressed(15,true)) {
					if( m.values[0]>=4 ) {
						selectedIndex=4;
						removeTask(m);
					}
				}
				else if(wasPressed(16,true)) {
					if( m.values[0]>=5 ) {
						selectedIndex=5;
						removeTask(m);
					}
				}
				else if(wasPressed(17,true)) {
					if( m.values[0]>=6 ) {
						selectedIndex=6;
						removeTask(m);
					}
				}
				else if(wasPressed(18,true)) {
					if( m.values[0]>=7 ) {
						selectedIndex=7;
						removeTask(m);
					}
				}
				else if(wasPressed(19,true)) {
					if( m.values[0]>=8 ) {
						selectedIndex=8;
						removeTask(m);
					}
				}
				else if(wasPressed(20,true)) {
					if( m.values[0]>=9 ) {
						selectedIndex=9;
						removeTask(m);
					}
				}
				else if(wasPressed(11,true)) {
					if( m.values[0]>=10 ) {
						selectedIndex=0;
						removeTask(m);
					}
				}
				else if(wasPressed(9,true)) {
					// 翻页，到末页后回到首页
					if( m.values[3]==1 ) {
						m.values[2]=m.values[3]=0;
						break;
					}
					if( m.args.length>GameScreen.currentLevel ) {
						if( (m.values[2]+GameScreen.currentLevel)<m.args.length ) {
							m.values[2]+=GameScreen.currentLevel;
							break;
						}
						m.values[3]=1;
					}
				}
				break;
			case 4:
				if( !wasPressed(4,true) && !wasPressed(9,true) && m.values[0]>=0 ) {
					if( frameTime>75 ) {
						m.values[0]-=frameTime;
					}
					else {
						m.values[0]-=75;
					}
					break;
				}
				removeTask(m);
				clearKeys();
				break;
			case 5: {
				activePetIndex=m.values[0];
				GameScreen gs=new GameScreen((byte)2);
				// Screen type 50 is used for a disabled entity unless auto battle is on, locked
				// and at a nonzero level.
				if( !entities[m.values[0]].enabled && (!autoBattle || autoBattleLevel==0 || !autoBattleLocked) ) {
					gs.screenType=50;
				}
				else {
					gs.screenType=52;
				}
				gs.entityIndex=m.values[0];
				showScreen(gs);
				removeTask(m);
				break;
			}
			case 6: {
				if( !wasPressed(4,true) && !wasPressed(9,true) ) {
					if(wasPressed(10,true)) {
						removeTask(m);
						clearKeys();
					}
					break;
				}
				removeTask(m);
				clearKeys();
				Actor actor;
				if( (actor=findEntity(selectedIndex2=m.values[1])).enabled ) {
					if( actor.type==1 ) {
						openEntityAction(7,m.values[1],"");
						break;
					}
					int i1=m.values[1];
					// Slot 0 holds the value returned by sending type 23, slot 1 the entity id and
					// slot 2 is 60000.
					int[] req=GameScreen.pendingRequest=new int[3];
					req[0]=sendValues((byte)23,new Object[]{ new Integer(i1) }, false,0L);
					GameScreen.pendingRequest[1]=i1;
					GameScreen.pendingRequest[2]=60000;
				}
				break;
			}
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 16:
			case 17:
			case 18:
			case 19:
			case 24:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 33:
			case 34:
			case 35:
			case 36:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44: {
				// The message id doubles as the battleQueue key. On failure the head is marked 3
				// and stays queued, so later calls retry it.
				int i1=m.id();
				if(battleQueue.tryTake(i1,false)) {
					m.setState((byte)1);
					// values[1] marks first-time setup, so the GameScreen fields are copied only
					// once per message.
					if(m.values[1]==0) {
						GameScreen.mapHeight=i1;
						GameScreen.fighting =true;
						GameScreen.mapOffset=m.values[0];
						GameScreen.chatSent  =(String)m.args[0];
						m.values[1]=1;
					}
					if( !GameScreen.animatingUp && !GameScreen.blinking ) {
						GameScreen.needsRedraw2=false;
					}
					// While fighting is still set the message stays at the head and the queue is
					// paused.
					if(GameScreen.fighting) {
						battleQueue.setActive(false);
						break;
					}
					removeTask(m);
					break;
				}
				// 需要等待 BattleQueue
				m.setState((byte)3);
				return 3;
			}
			case 12:
				if( !wasPressed(4,true) && !wasPressed(9,true) ) {
					if(wasPressed(10,true)) {
						removeTask(m);
						clearKeys();
					}
					break;
				}
				removeTask(m);
				clearKeys();
				if(m.values[3]!=0) {
					Message msg=new Message(14, 2, 0);
					msg.values[0]=0;
					msg.values[1]=0;
					msg.texts=new String[]{ "正在采集......", "" };
					int[] re=m.getArea();
					msg.setArea(re[0],re[1],re[2],re[3]);
					addMessage(msg);
					
					// The kind-14 progress message reads these fields. It also waits until dirty
					// is set again.
					pendingNpcId=m.values[0];
					dirty3=m.values[1]==1;
					
					msg.result=sendValues((byte)95,new Object[]{ new Integer(m.values[0]) }, false,0L);
					
					dirty=false;
				}
				break;
			case 13:
				if(m.values[2]==5) {
					lastKey2=-1;
					lastTouchY=-1;
					cachedImage=null;
					// Tile to pixel, e.g. tile 3 with tileWidth 16 gives 48. The short cast wraps
					// if the product exceeds 32767.
					player.posX=(short)(m.values[0]*tileWidth);
					player.posY=(short)(m.values[1]*tileHeight);
					refreshView();
				}
				m.values[2]--;
				if(m.values[2]<0) {
					removeTask(m);
				}
				break;
			case 14:
				if(dirty) {
					if(dirty3) {
						removeTask(m);
						m.setState((byte)1);
						clearKeys();
						sendTaskCommand((short)30006);
						Message msg=new Message(15, 1, 0);
						msg.values[0]=0;
						addMessage(msg);
						break;
					}
					// Each frame adds at least 75 ms even when frameTime is smaller. The other
					// timers use the same floor.
					if( frameTime>75 ) {
						m.values[0]+=frameTime;
					}
					else {
						m.values[0]+=75;
					}
					// Progress toward 5000 accumulated ms, e.g. 2600 gives 52, capped at 100.
					int v1=(m.values[0]*100)/5000;
					if(v1>100) {
						v1=100;
					}
					m.texts[1]=""+v1+"%";
					if( m.values[0]>5000 ) {
						sendValues((byte)97,new Object[]{ new Integer(pendingNpcId), new Integer(500) }, false,0L);
						// costs must already be assigned here. Every row whose first column equals
						// pendingNpcId gets column 6 zeroed.
						for(int i1=0;i1<costs.length;i1++) {
							if(costs[i1][0]==pendingNpcId) {
								costs[i1][6]=0;
							}
						}
						removeTask(m);
						clearKeys();
					}
					break;
				}
				if(m.values[1]==1) {
					if(hasAnyKeyPressed()) {
						removeTask(m);
						clearKeys();
					}
					break;
				}
				// Until dirty is set, and unless values[1] is 1, this returns 0 instead of the
				// message state.
				return 0;
			case 15:
				if(battleQueue.tryTake(30006,false)) {
					m.setState((byte)1);
					if(m.values[0]==0) {
						GameScreen.flagBit=true;
						m.values[0]=1;
					}
					GameScreen.needsRedraw2=false;
					battleQueue.setActive(false);
					
					if(GameScreen.flagBit==false) {
						sendValues((byte)97,new Object[]{ new Integer(pendingNpcId), new Integer(GameScreen.anchorMode) }, false,0L);
						dirty3=false;
						
						removeTask(m);
					}
					
					break;
				}
				m.setState((byte)3);
				return 3;
			case 20:
				if( m.args!=null ) {
					if( hasAnyKeyPressed() ) {
						removeTask(m);
					}
					GameScreen.clearRankCache();
					break;
				}
				// These cases run in two phases. While args is null the code waits on the two
				// flags. Once args is set, any key ends the message.
				if( GameScreen.friendsDirty==true ) {
					if( GameScreen.guildDirty==true ) {
						m.args=new Object[]{ GameScreen.chatLog };
						player.refreshPet();
						player.refreshFollowers();
						player.editBuffer=null;
						break;
					}
					player.editBuffer=null;
					removeTask(m);
					GameScreen.clearRankCache();
					showMessage("修改已成功",(byte)3);
				}
				break;
			case 21:
				if( m.args!=null ) {
					if( hasAnyKeyPressed() ) {
						removeTask(m);
					}
					GameScreen.clearMailCache();
					break;
				}
				if( GameScreen.closed==true ) {
					if( GameScreen.dirtyPets==true ) {
						m.args=new Object[]{ GameScreen.chatLog };
						player.refreshEquipment();
						player.refreshFollowers();
						player.editBuffer=null;
						break;
					}
					player.editBuffer=null;
					removeTask(m);
					GameScreen.clearMailCache();
					showMessage("换装已成功",(byte)3);
				}
				break;
			case 22:
				// The countdown runs before the keys are checked. Key 18 accepts via type 64, and
				// key 20 or expiry declines via type 63.
				if(frameTime<75) {
					m.values[5]-=75;
				}
				else {
					m.values[5]-=frameTime;
				}
				if(wasPressed(18,true)) {
					sendValues((byte)64,new Object[]{ new Integer(m.values[4]),new Short(player.speed) }, false,0L);
					pendingSkillId=m.values[4];
					removeTask(m);
					clearKeys();
					break;
				}
				if( !wasPressed(20,true) && m.values[5]>=0 ) {
					break;
				}
				removeTask(m);
				clearKeys();
				sendValues((byte)63,new Object[]{ new Byte((byte)0),"我正忙",new Integer(m.values[4]) }, false,0L);
				break;
			case 23:
				if(frameTime<75) {
					m.values[0]-=75;
				}
				else {
					m.values[0]-=frameTime;
				}
				// Expiry sends type 41 with flag 1 and a fixed text. Key 12 sends flag 0 plus a
				// sync request, and key 13 sends flag 1.
				if(m.values[0]<0) {
					sendValues((byte)41,new Object[]{ new Integer(autoTarget), new Byte((byte)1), "无响应" }, false,0L);
					removeTask(m);
					clearKeys();
					break;
				}
				if( wasPressed(12,true) ) {
					sendValues((byte)41,new Object[]{ new Integer(autoTarget), new Byte((byte)0), "" }, false,0L);
					sendSyncRequest();
					removeTask(m);
					clearKeys();
					break;
				}
				if( wasPressed(13,true) ) {
					sendValues((byte)41,new Object[]{ new Integer(autoTarget), new Byte((byte)1), "" }, false,0L);
					removeTask(m);
					clearKeys();
				}
				break;
			case 25:
				// The first call opens the input form and sets values[0] to 1. Later calls only
				// wait for inputDone.
				if(m.values[0]==0) {
					m.values[0]=1;
					inputDone=false;
					GameScreen gs=new GameScreen((byte)12);
					GameScreen.formTitle=m.texts[0];
					gs.form=new Form(GameScreen.formTitle);
					gs.form.append(new TextField("请输入:",null,200,TextField.ANY));
					gs.form.addCommand(new Command("完成",Command.ITEM, 0));
					gs.form.addCommand(new Command("返回",Command.BACK, 0));
					gs.form.setCommandListener(gs);
					inputText="";
					display.setCurrent(gs.form);
					break;
				}
				if(inputDone) {
					removeTask(m);
				}
				break;
			case 31:
				if(wasPressed(9,true)) {
					setMessage(m.values[0],null,true);
					sendTaskCommand((short)m.values[0]);
					removeTask(m);
					clearKeys();
					break;
				}
				if( wasPressed(10,true) ) {
					removeTask(m);
					clearKeys();
				}
				break;
			case 32:
				if(hasAnyKeyPressed()) {
					removeTask(m);
				}
				break;
			case 37: {
				if( frameTime>75 ) {
					m.values[0]-=frameTime;
				}
				else {
					m.values[0]-=75;
				}
				// Timeout only queues the command when autoBattleLocked is set, autoBattle is off,
				// or autoBattleLevel is not 1.
				if( m.values[0]<0 && (autoBattleLocked || !autoBattle || autoBattleLevel!=1) ) {
					removeTask(m);
					queueCommand((short)m.values[1],(short)m.values[2],(short)m.values[3],true);
					break;
				}
				if( m.values[4]>=2 ) {
					String s1="您已经离开队伍";
					if(autoBattleLocked) {
						s1+="，您的队伍已解散";
					}
					else {
						player.leftTeam=true;
					}
					sendValues((byte)44,new Object[]{ new Integer(autoTarget), new Integer(0), new Byte((byte)2) }, false,0L);
					resetState();
					autoBattleLevel=2;
					showMessage(s1,(byte)0);
					break;
				}
				// Each time the timer passes -4000, type 44 is resent and the timer restarts at
				// -1. After two resends values[4] triggers the leave branch.
				if( m.values[0]<(0-4000) ) {
					sendValues((byte)44,new Object[]{ new Integer(autoTarget), new Integer(0), new Byte((byte)0) }, false,0L);
					m.values[0]=-1;
					m.values[4]++;
				}
				break;
			}
			default:
				break;
			}
			return m.state();
		}
	}

}
