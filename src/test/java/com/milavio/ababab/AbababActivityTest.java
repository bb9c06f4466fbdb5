/*
 * Runs the game activity under Robolectric with native graphics. Each test starts the game the way
 * the menu's Play button does, then sets a chosen board and sends touches or options-menu picks.
 * It checks the board array, hole, pins, toasts, dialogs and which raw sound the media player
 * started. The helpers share the fields controller, game, view and screen, which start() replaces.
 * pixelAt reads only what the last draw() rendered.
 */
package com.milavio.ababab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.RadioGroup;
import com.milavio.ababab.AbababImage.enModes;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The game screen, started as the menu's Play starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AbababActivityTest {
	private ActivityController<AbababActivity> controller;
	private AbababActivity game;
	private AbababImage view;
	/**
	 * Last rendering of the view. It goes stale after any board change until draw() runs again.
	 */
	private Bitmap screen;

	/**
	 * Runs before each test, so every media player created by the game can prepare and start
	 * without real audio.
	 */
	@Before
	public void knowEverySound() {
		// A sound is known by its offset in the packed resources.
		DataSource.setFileDescriptorTransform((fd, offset) -> String.valueOf(offset));
		// Every source gets a 100 ms duration and no preparation delay, so start() reaches the
		// STARTED state at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	/**
	 * Checks a mode radio in a real menu, clicks Play and builds the game from the intent the menu
	 * started, so the game gets the menu's own extras.
	 */
	private void play(int modeRadio) {
		AbababMenuActivity menu = Robolectric.buildActivity(AbababMenuActivity.class).setup().get();
		((RadioGroup) menu.findViewById(R.id.rdgPlayModes)).check(modeRadio);
		menu.findViewById(R.id.cmdPlay).performClick();
		start(shadowOf(menu).getNextStartedActivity());
	}

	/**
	 * Creates, starts and resumes the game, then renders it once. Tests pass a bare Intent with no
	 * extras to check that the paused game is restored.
	 */
	private void start(Intent intent) {
		controller = Robolectric.buildActivity(AbababActivity.class, intent).setup();
		game = controller.get();
		view = game.abababview;
		draw();
	}

	/**
	 * The view must already be laid out, since Bitmap.createBitmap throws on a zero width or
	 * height.
	 */
	private void draw() {
		screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
	}

	/**
	 * Assigning the field has no side effects, so the IsCompleted call is what lets the view
	 * refresh its completed_rows and completed_cols from the new array.
	 */
	private void setBoard(int[][] board) {
		view.board = board;
		view.IsCompleted();
	}

	/**
	 * Centre of column c: origin plus c cells plus half a cell, e.g. posx 10 and cellw 100 give
	 * 260 for c = 2. Cells are square, so cellY uses cellw too.
	 */
	private float cellX(int c) {
		return view.posx + c * view.cellw + view.cellw / 2;
	}

	private float cellY(int r) {
		return view.posy + r * view.cellw + view.cellw / 2;
	}

	/**
	 * Sends the event through dispatchTouchEvent, so the view handles it as it would a real
	 * finger.
	 */
	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Touches cell (r, c), drags it by the given cells, and lets go. */
	private void drag(int r, int c, int down, int right) {
		// The move and the release both land on the centre of the target cell, so the drag covers
		// whole cells. The target may lie off the board, e.g. three cells left from column 2 lands
		// on column -1.
		touch(MotionEvent.ACTION_DOWN, cellX(c), cellY(r));
		touch(MotionEvent.ACTION_MOVE, cellX(c + right), cellY(r + down));
		touch(MotionEvent.ACTION_UP, cellX(c + right), cellY(r + down));
	}

	/**
	 * Builds a fresh menu through the game's own onCreateOptionsMenu, so the item carries the icon
	 * the game set, then selects it. The item is returned so tests can check that icon.
	 */
	private MenuItem select(int id) {
		RoboMenu menu = new RoboMenu(game);
		game.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(id);
		assertNotNull(item);
		game.onOptionsItemSelected(item);
		return item;
	}

	/**
	 * The transform set up before each test turns both data sources into the resource's offset, so
	 * equal sources mean the same raw file.
	 */
	private void assertPlayed(int raw) throws Exception {
		ShadowMediaPlayer player = shadowOf(game.mp);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		try (AssetFileDescriptor afd = game.getResources().openRawResourceFd(raw)) {
			assertEquals(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
					player.getDataSource());
		}
	}

	private int pixelAt(int r, int c) {
		return screen.getPixel((int) cellX(c), (int) cellY(r));
	}

	/**
	 * The picture's centre colour is compared with a cell's centre pixel to tell which picture
	 * that cell shows.
	 */
	private int pictureColour(int image) {
		Bitmap picture = view.bitmaps[image];
		return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
	}

	@Test
	public void playStartsAShuffledBoardInEachMode() {
		// Each pair is a menu radio and the toast text for its mode, in the same order as
		// expected.
		int[][] modes = {
			{R.id.radModeClassic, R.string.modeclassic}, {R.id.radModeSuperEasy, R.string.modesupereasy},
			{R.id.radModeEasy, R.string.modeeasy}, {R.id.radModeTwin, R.string.modetwin},
			{R.id.radModeIncredible, R.string.modeupdown}, {R.id.radModeHidden, R.string.modehidden}};
		enModes[] expected = {enModes.MODE_CLASSIC, enModes.MODE_SUPEREASY, enModes.MODE_EASY,
			enModes.MODE_TWIN, enModes.MODE_INCREDIBLE, enModes.MODE_HIDDEN};
		for (int m = 0; m < modes.length; m++) {
			// Every round goes back through the menu, so the 3 by 3 size and zero pins show that
			// Play resets what the last round left.
			play(modes[m][0]);
			assertEquals(game.getString(modes[m][1]), ShadowToast.getTextOfLatestToast());
			assertEquals(expected[m], view.play_mode);
			assertEquals(3, view.rows);
			assertEquals(3, view.cols);
			assertFalse(view.IsCompleted());
			assertEquals("pins are cleared", 0, view.numpins);
			// Hidden mode does not show pictures at rest, so the pixel check is skipped there.
			if (expected[m] != enModes.MODE_HIDDEN)
				assertEquals(pictureColour(view.board[0][0]), pixelAt(0, 0));
			// leaves a pin for the next Play to clear
			select(R.id.mnuAddPin);
			// Tears the game down so the next round builds a fresh one.
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void classicSlidesTowardTheHoleOnly() throws Exception {
		play(R.id.radModeClassic);
		// The array holds no -1, yet sliding row 2 below drops its last value. The hole's place
		// therefore comes from hole_row and hole_col, which start at row 2, column 2.
		setBoard(new int[][] {{0, 1, 2}, {1, 2, 0}, {2, 0, 1}});
		drag(0, 0, 0, 1);
		assertArrayEquals("off the hole's lines nothing moves", new int[] {0, 1, 2}, view.board[0]);
		// Dragging row 2 right by one slides columns 0 and 1 into 1 and 2, overwriting the 1
		// there. The hole is left at column 0.
		drag(2, 0, 0, 1);
		assertArrayEquals(new int[] {-1, 2, 0}, view.board[2]);
		assertEquals(0, view.hole_col);
		assertPlayed(R.raw.teu);
		// Column 0 now reads 0, 1, -1 from the top. Dragging down slides it to -1, 0, 1 and raises
		// the hole to row 0.
		drag(0, 0, 1, 0);
		assertArrayEquals(new int[] {-1, 0, 1}, new int[] {view.board[0][0], view.board[1][0], view.board[2][0]});
		assertEquals(0, view.hole_row);
		// Row 0 is -1, 1, 2 with the hole at column 0, so pushing column 2 further right is
		// refused.
		drag(0, 2, 0, 1);
		assertArrayEquals("away from the hole nothing moves", new int[] {-1, 1, 2}, view.board[0]);
	}

	@Test
	public void easyRotatesTheDraggedLine() throws Exception {
		play(R.id.radModeEasy);
		setBoard(new int[][] {{0, 1, 2}, {1, 2, 0}, {2, 0, 1}});
		// Rotating right by one wraps the last value to the front: 0, 1, 2 becomes 2, 0, 1.
		drag(0, 0, 0, 1);
		assertArrayEquals(new int[] {2, 0, 1}, view.board[0]);
		assertPlayed(R.raw.teu);
		// Column 2 now reads 1, 0, 1. One step up wraps the top value to the bottom, giving 0, 1,
		// 1, and row 1's last cell becomes 1.
		drag(1, 2, -1, 0);
		assertArrayEquals(new int[] {0, 1, 1}, new int[] {view.board[0][2], view.board[1][2], view.board[2][2]});
		assertArrayEquals(new int[] {1, 2, 1}, view.board[1]);
	}

	@Test
	public void superEasyFreezesTheFinishedLeadingRows() {
		play(R.id.radModeSuperEasy);
		setBoard(new int[][] {{0, 0, 0}, {1, 2, 0}, {2, 1, 1}});
		// Only row 0 is uniform, and no column is.
		assertEquals(1, view.completed_rows);
		// Row 0 is frozen, so the column rotates only rows 1 and 2: 1, 2 becomes 2, 1 and the top
		// stays 0.
		drag(1, 0, 1, 0);
		assertArrayEquals(new int[] {0, 2, 1}, new int[] {view.board[0][0], view.board[1][0], view.board[2][0]});

		setBoard(new int[][] {{0, 1, 2}, {0, 2, 1}, {0, 1, 1}});
		assertEquals(1, view.completed_cols);
		// Column 0 is the finished one, so row 1 rotates only over columns 1 and 2, which hold 2,
		// 1. The target lies at column -1, off the board.
		drag(1, 2, 0, -3);
		assertArrayEquals("three left in a span of two is one left", new int[] {0, 1, 2}, view.board[1]);
	}

	@Test
	public void twinMovesTheNextLineToo() {
		play(R.id.radModeTwin);
		setBoard(new int[][] {{0, 1, 2}, {1, 2, 0}, {2, 0, 1}});
		// Row 2 rotates right from 2, 0, 1 to 1, 2, 0. The line after it is row 0, which turns
		// from 0, 1, 2 into 2, 0, 1, while row 1 stays put.
		drag(2, 0, 0, 1);
		assertArrayEquals(new int[] {1, 2, 0}, view.board[2]);
		assertArrayEquals("the next line wraps to the first", new int[] {2, 0, 1}, view.board[0]);
		assertArrayEquals(new int[] {1, 2, 0}, view.board[1]);
		// Row 3 lies below a 3 by 3 board.
		drag(3, 0, 0, 1);
		assertArrayEquals("a drag that starts below the board moves nothing", new int[] {2, 0, 1}, view.board[0]);
	}

	@Test
	public void incredibleMovesTheMirroredLineTheOtherWay() {
		play(R.id.radModeIncredible);
		setBoard(new int[][] {{0, 1, 2}, {1, 2, 0}, {2, 0, 1}});
		// Row 0 goes right to 2, 0, 1, and its mirror, row 2, goes left from 2, 0, 1 to 0, 1, 2.
		drag(0, 0, 0, 1);
		assertArrayEquals(new int[] {2, 0, 1}, view.board[0]);
		assertArrayEquals(new int[] {0, 1, 2}, view.board[2]);
		// Row 1 is its own mirror. One step right turns 1, 2, 0 into 0, 1, 2, while a second step
		// or an opposite one would give another result.
		drag(1, 0, 0, 1);
		assertArrayEquals("the middle line moves once", new int[] {0, 1, 2}, view.board[1]);
	}

	@Test
	public void hiddenShowsATiledPictureOnlyWhileItMoves() {
		play(R.id.radModeHidden);
		setBoard(new int[][] {{0, 1, 2}, {1, 2, 0}, {2, 0, 1}});
		draw();
		// At rest, cell (0, 1) does not show picture 1, its own value.
		assertNotEquals(pictureColour(1), pixelAt(0, 1));
		touch(MotionEvent.ACTION_DOWN, cellX(0), cellY(0));
		// No ACTION_UP is sent, so the drag is still in progress when the view is drawn. Cell (0,
		// 1) then shows picture 0, the value under the finger.
		touch(MotionEvent.ACTION_MOVE, cellX(1), cellY(0));
		draw();
		assertEquals(pictureColour(0), pixelAt(0, 1));
	}

	@Test
	public void aWinAsksThenContinueGrowsTheBoardAndMenuLeaves() throws Exception {
		play(R.id.radModeEasy);
		setBoard(new int[][] {{2, 0, 0}, {0, 1, 1}, {1, 2, 2}});
		// Column 0 reads 2, 0, 1. One step up gives 0, 1, 2, which leaves every row uniform.
		drag(1, 0, -1, 0);
		assertEquals(game.getString(R.string.ababab), ShadowToast.getTextOfLatestToast());
		assertPlayed(R.raw.ababab_sabri);
		AlertDialog won = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.getString(R.string.complimenti), shadowOf(won).getMessage().toString());
		won.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog's button handling is posted to the main looper, so the looper is drained
		// before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, view.rows);
		assertEquals(4, view.cols);
		assertFalse(view.IsCompleted());
		assertFalse(game.isFinishing());

		// The cell helpers read posx, posy and cellw, so the 4 by 4 board is rendered before it is
		// dragged.
		draw();
		setBoard(new int[][] {{0, 0, 0, 3}, {1, 1, 1, 0}, {2, 2, 2, 1}, {3, 3, 3, 2}});
		// Column 3 reads 3, 0, 1, 2, and one step up solves it. This 4 by 4 win plays a different
		// sound from the 3 by 3 win above.
		drag(1, 3, -1, 0);
		assertPlayed(R.raw.ababab);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.isFinishing());
	}

	@Test
	public void theBoardStopsGrowingAtOneRowPerPicture() {
		play(R.id.radModeEasy);
		// Each pass solves the board and answers Continue. The loop ends on the first win that
		// leaves rows unchanged.
		for (int size = 3; size == view.rows; size++) {
			int[][] won = new int[size][size];
			for (int r = 0; r < size; r++)
				java.util.Arrays.fill(won[r], r);
			setBoard(won);
			// A lone release with no drag is enough for the view to check the board and raise the
			// win dialog.
			touch(MotionEvent.ACTION_UP, 0, 0);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The expected size comes from the two drawable resource ids, as the test's name ties it
		// to the pictures.
		assertEquals(R.drawable.wolf - R.drawable.ababab - 1, view.rows);
	}

	@Test
	public void modeItemsStartANewGame() {
		play(R.id.radModeEasy);
		// The board is solved first, so the false IsCompleted below shows the mode item dealt a
		// new board.
		setBoard(new int[][] {{0, 0, 0}, {1, 1, 1}, {2, 2, 2}});
		select(R.id.mnuTwin);
		assertEquals(game.getString(R.string.modetwin), ShadowToast.getTextOfLatestToast());
		assertEquals(enModes.MODE_TWIN, view.play_mode);
		assertFalse(view.IsCompleted());
	}

	@Test
	public void pinsAreAddedUpToRowsLessOneAndLockTheirLines() throws Exception {
		play(R.id.radModeEasy);
		select(R.id.mnuAddPin);
		select(R.id.mnuAddPin);
		assertEquals(2, view.numpins);
		assertNotNull(view.pins[1]);
		// With 3 rows the limit is two pins, so this third add is refused and plays the bup sound
		// instead.
		select(R.id.mnuAddPin);
		assertEquals(2, view.numpins);
		assertPlayed(R.raw.bup);

		draw();
		setBoard(new int[][] {{0, 1, 2}, {1, 2, 0}, {2, 0, 1}});
		// The pins are placed by hand, pin 0 on row 0 and pin 1 on column 0, so the checks do not
		// depend on where adding put them.
		view.pins[0].row = 0;
		view.pins[1].col = 0;
		drag(0, 1, 0, 1);
		assertArrayEquals("a pinned row does not move", new int[] {0, 1, 2}, view.board[0]);
		// The column case calls the view's scroll method directly rather than going through a
		// touch.
		view.DoScroll(0, 1, 0, -1, -1);
		assertArrayEquals("a pinned column does not move", new int[] {0, 1, 2},
				new int[] {view.board[0][0], view.board[1][0], view.board[2][0]});

		select(R.id.mnuRemovePin);
		select(R.id.mnuRemovePin);
		assertEquals(0, view.numpins);
		assertArrayEquals("removing keeps the board", new int[] {1, 2, 0}, view.board[1]);
		// Removing with no pins left is refused the same way and also plays bup.
		select(R.id.mnuRemovePin);
		assertEquals(0, view.numpins);
		assertPlayed(R.raw.bup);
	}

	@Test
	public void soundTurnsOffAndOnAndHoldsAcrossPauses() throws Exception {
		play(R.id.radModeEasy);
		MenuItem sound = select(R.id.mnuSound);
		// With sound off the game holds no player at all, and the drag below must not need one.
		assertNull(game.mp);
		assertEquals(R.drawable._ic_menu_nosound, shadowOf(sound.getIcon()).getCreatedFromResId());
		drag(0, 0, 0, 1);
		controller.pause().stop();
		// Sound off is kept through pause and stop into a new start.
		start(new Intent());
		assertNull("off holds across a new start", game.mp);

		sound = select(R.id.mnuSound);
		assertEquals(R.drawable._ic_menu_sound, shadowOf(sound.getIcon()).getCreatedFromResId());
		// Turning sound back on starts the teu sound at once.
		assertPlayed(R.raw.teu);
		controller.pause().resume();
		assertNotNull("on holds across a pause", game.mp);
	}

	@Test
	public void helpOpensTheHelpScreenAndMenuLeaves() {
		play(R.id.radModeEasy);
		select(R.id.mnuHelp);
		assertEquals(AbababHelpActivity.class.getName(),
				shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		assertFalse(game.isFinishing());
		select(R.id.mnuMenu);
		assertTrue(game.isFinishing());
	}

	@Test
	public void aNewStartWithNoCommandRestoresThePausedGame() {
		play(R.id.radModeClassic);
		select(R.id.mnuAddPin);
		// A row drag moves the hole only within row 2. So after the restore its row must be 2,
		// while its column is compared with the one recorded.
		drag(2, 1, 0, 1);
		int[][] board = view.board;
		int[] pictures = view.bmpid;
		int pinCol = view.pins[0].col, pinRow = view.pins[0].row, holeCol = view.hole_col;
		controller.pause().stop();

		// An intent without the menu's extras makes the game reload what pause and stop kept
		// instead of dealing a new board.
		start(new Intent());
		assertEquals(enModes.MODE_CLASSIC, view.play_mode);
		assertArrayEquals(board, view.board);
		assertArrayEquals(pictures, view.bmpid);
		assertEquals(1, view.numpins);
		assertEquals(pinCol, view.pins[0].col);
		assertEquals(pinRow, view.pins[0].row);
		assertEquals(holeCol, view.hole_col);
		assertEquals(2, view.hole_row);
	}

	@Test
	public void isCompletedByRowsByColumnsAndAroundTheClassicHole() {
		play(R.id.radModeEasy);
		// Every row being uniform counts, whatever order the pictures come in.
		setBoard(new int[][] {{1, 1, 1}, {0, 0, 0}, {2, 2, 2}});
		assertTrue(view.IsCompleted());
		// Every column being uniform counts as well.
		setBoard(new int[][] {{0, 1, 2}, {0, 1, 2}, {0, 1, 2}});
		assertTrue(view.IsCompleted());
		setBoard(new int[][] {{0, 0, 0}, {1, 1, 1}, {2, 2, -1}});
		assertTrue("the hole may stand at the bottom right", view.IsCompleted());
		setBoard(new int[][] {{0, 0, 0}, {1, 1, 1}, {2, -1, 2}});
		assertFalse("nowhere else", view.IsCompleted());
		// Rows 1 and 2 each mix two pictures, and no column is uniform.
		setBoard(new int[][] {{0, 0, 0}, {1, 1, 2}, {2, 2, 1}});
		assertFalse(view.IsCompleted());
	}
}
