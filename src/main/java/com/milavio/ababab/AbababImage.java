/*
 * Runs a picture sliding puzzle drawn on a view. A rows×cols board holds picture indices, and each
 * row starts filled with its own index. The player drags whole rows or columns until every row, or
 * every column, is uniform. Build lays out the solved board, random picture ids and pins, and Mix
 * scrambles it through Scroll. onTouchEvent turns a finished drag into a Scroll, while onDraw
 * shows the live drag offset kept in dirx/diry. The play mode decides how a scroll spreads, and
 * Store and Restore save and reload the game through SharedPreferences keys.
 */
package com.milavio.ababab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Drawing, touch handling and game logic all share the fields below, so onDraw must run once to
 * set the layout fields before touches are accepted.
 */
public class AbababImage extends ImageView { 

	/**
	 * One pinned cell; a pin blocks scrolling of its row and of its column.
	 */
	protected class clsPin{
		public int col=0,row=0;
		public clsPin (int _col,int _row){
			col = _col;
			row = _row;
		}
	}
	
    /**
     * Shared by every draw call; DrawBackground, DrawCell and the draw steps change its alpha and
     * color and restore only part of that.
     */
    protected final Paint objPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    
    /**
     * Filled by PreloadBitmaps from resources.
     */
    Bitmap pin_bitmap,bmp_background,bmp_tile;
    
	protected AbababActivity ababab;
    
	/**
	 * downX/downY are the touch start relative to the grid origin (posx, posy), cellw is the cell
	 * pitch in pixels, and cellrow/cellcol is the touched cell, or -1 when no drag is active.
	 */
	int downX,downY,cellw,posx,posy,cellrow,cellcol;
	
	/**
	 * dirx/diry hold the current drag offset in pixels; the move handler lets at most one of them
	 * become nonzero. images equals rows, one picture per row.
	 */
	int dirx,diry,images,idxBackground,r = 1,base;
	
	/**
	 * The hole is -1,-1 outside MODE_CLASSIC; margin, celldim and space are recomputed in onDraw
	 * from cellw.
	 */
	int hole_col = -1,hole_row = -1,cols,rows,margin,celldim,width,height,space;
	
	enum enModes
	   {MODE_EASY,MODE_TWIN,MODE_INCREDIBLE,MODE_SUPEREASY,MODE_HIDDEN,MODE_CLASSIC};
	
	/**
	 * Maps the ordinal saved by Store back to a mode in Restore.
	 */
	private final enModes[] Modes = enModes.values();
    		
    enModes play_mode = enModes.MODE_CLASSIC;
    
    /**
     * Its parity picks which of two win sounds plays.
     */
    int winCount = 0;
    int numpins = 0;
    /**
     * completed_rows/completed_cols count leading lines frozen in place and are only raised in
     * MODE_SUPEREASY; rows_done/cols_done count leading uniform lines and decide which cells get a
     * tile backdrop.
     */
    int completed_rows=0;
    int rows_done=0;
    int completed_cols=0;
    int cols_done=0;
    
    Bitmap[] bitmaps,cmd_bitmaps;    
    /**
     * board[r][c] is a picture index; -1 marks the cell a MODE_CLASSIC slide has vacated.
     */
    int[][] board;
    /**
     * Drawable resource id for each picture index.
     */
    int[] bmpid;
    /**
     * Sized numpins+1 by Build; only the first numpins entries are used.
     */
    clsPin[] pins;
    
    /**
     * Handles menu commands. cmdPlay switches the mode with a toast and, unless bRestore is set,
     * clears the pins and restarts on a 3×3 board. Adding a pin restarts and remixes the board at
     * its current size. Removing a pin only drops the last one and keeps the board. Unknown
     * commands skip the redraw.
     */
    public void ExecuteCommand(int iCommand,int iSubCommand,boolean bRestore){
    	boolean bUpdate = true;
    	switch(iCommand){
    	case R.id.cmdPlay:
    		switch(iSubCommand){
    			case R.id.radModeClassic:
    				ababab.ShowToast(R.string.modeclassic);
    				play_mode = enModes.MODE_CLASSIC;
        			break;
    			case R.id.radModeSuperEasy:
    				ababab.ShowToast(R.string.modesupereasy);
    				play_mode = enModes.MODE_SUPEREASY;
    				break;
    			case R.id.radModeEasy:
    				ababab.ShowToast(R.string.modeeasy);
    				play_mode = enModes.MODE_EASY;
    				break;
    			case R.id.radModeTwin:
    				ababab.ShowToast(R.string.modetwin);
    				play_mode = enModes.MODE_TWIN;
    				break;
    			case R.id.radModeIncredible:
    				ababab.ShowToast(R.string.modeupdown);
    				play_mode = enModes.MODE_INCREDIBLE;
    				break;
    			case R.id.radModeHidden:
    				ababab.ShowToast(R.string.modehidden);
    				play_mode = enModes.MODE_HIDDEN;
    				break;
    		}
    		if (! bRestore){
                numpins = 0;
                Rebuild(3);
            }
    		break;
    	case R.id.mnuAddPin:
    		// At most rows-1 pins; Build caps again at min(cols, rows)-1, so a 3×3 board takes two
    		// pins.
    		if (numpins < (rows - 1)){
    			numpins ++;
    			Rebuild(cols);
    		}
    		else PlaySound(R.raw.bup);
    		break;
    	case R.id.mnuRemovePin:
    		if (numpins > 0){
    			numpins --;
    			// Only the slot is cleared; the board is left as it is.
    			pins[numpins] = null;
    		}
    		else PlaySound(R.raw.bup);
    		break;
    	default:
    		bUpdate = false;
    	}
    	if (bUpdate) this.invalidate();
    }
    
    
	/**
	 * Reads the keys Store writes. Build runs first to size and allocate the arrays for the stored
	 * dimensions. Its random picture ids, hole and board are then overwritten by the stored
	 * values, and PreloadBitmaps reloads the pictures for the restored ids.
	 */
	public void Restore(SharedPreferences settings){
	   
	   int newcols;
	   String sKey;
	   
	   newcols = settings.getInt("cols", 0);
	   
	   if (! isInEditMode()){ 
		   // A stored 0 means nothing was saved, so a fresh 3×3 game is built; rows then falls
		   // back to its default of 3.
		   if (newcols == 0){
			   newcols = 3;
			   Rebuild(3);
		   }
		   cols = newcols;
		   rows = settings.getInt("rows", 3);
		   numpins = settings.getInt("numpins", 0);
		   // The default ordinal 0 is MODE_EASY.
		   play_mode =Modes[settings.getInt("playmode", 0)]; 
		   idxBackground = settings.getInt("idxBackground", 0);
		   bitmaps = null;
		   Build();
		   // the hole position is read after Build, which resets it
		   hole_col = settings.getInt("hole_col",-1);
		   hole_row = settings.getInt("hole_row",-1);
           for (int r=0; r < rows; r++){
               // A missing key reads as 0 and keeps the id Build chose.
               int id = settings.getInt ("bmpid."+String.valueOf(r), 0);
               if (id != 0) bmpid[r] = id;
               for (int c=0; c < cols; c++){
                   sKey = "board."+String.valueOf(r)+"."+String.valueOf(c);
                   board[r][c] = settings.getInt(sKey, 0);
                }
           }
           if (numpins > 0){
        	   for(int p=0; p < numpins; p++){
        		   sKey = String.valueOf(p);
                   pins[p] = new clsPin(settings.getInt("pin."+sKey+".col", 0),
                                        settings.getInt("pin."+sKey+".row", 0));
               }
           }
           // Must follow the bmpid overwrite so the cached bitmaps match the restored picture ids.
           PreloadBitmaps();
	  }
	  // Recomputes rows_done, cols_done and, in MODE_SUPEREASY, the frozen counts from the loaded
	  // board.
	  IsCompleted(); // populate rows and cols done
	}
	
	/**
	 * Writes everything Restore reads. Keys are "board.r.c", "bmpid.r" and
	 * "pin.p.col"/"pin.p.row", and the mode is saved as its ordinal.
	 */
	public void Store(SharedPreferences settings){
		
		SharedPreferences.Editor editor;
	    
	    editor = settings.edit();
	    editor.putInt("cols", cols);
	    editor.putInt("rows", rows);
	    editor.putInt("playmode", play_mode.ordinal());
	    editor.putInt("idxBackground", idxBackground);
	    editor.putInt("hole_col",hole_col);
        editor.putInt("hole_row",hole_row);
        editor.putInt("restore",1);
        
        for (int r=0; r < rows; r++){
            editor.putInt ("bmpid."+String.valueOf(r), bmpid[r]);
            for (int c=0; c < cols; c++){
               editor.putInt("board."+String.valueOf(r)+"."+String.valueOf(c), board[r][c]);
            }
        }
        editor.putInt("numpins", numpins);
        for(int p=0; p < numpins; p++){
            editor.putInt("pin."+String.valueOf(p)+".col", pins[p].col);
            editor.putInt("pin."+String.valueOf(p)+".row", pins[p].row);
        }
        // commit writes the edits synchronously before returning.
        editor.commit();     
    }
	
	protected int RandomRow(){
		// Math.random is below 1, so the result is in 0..rows-1.
		return (int)(Math.random() * rows);
	}
	
	protected int RandomCol(){
		return (int)(Math.random() * cols);
	}
	
	/**
	 * Needs bmpid filled and bitmaps sized to images. Each resource is cast to BitmapDrawable, so
	 * every id used must be a bitmap drawable. The background is the picture at
	 * bmpid[idxBackground].
	 */
	protected void PreloadBitmaps(){
		
		Resources res = getResources();
	    
	    BitmapDrawable obj_BitmapDrawable = (BitmapDrawable) res.getDrawable(R.drawable._pin);
	    
	    pin_bitmap = obj_BitmapDrawable.getBitmap();

	    obj_BitmapDrawable = (BitmapDrawable) res.getDrawable(bmpid[idxBackground]);
 
	    bmp_background = obj_BitmapDrawable.getBitmap();
	    
	    obj_BitmapDrawable = (BitmapDrawable) res.getDrawable(R.drawable._tile); 
	    
	    bmp_tile = obj_BitmapDrawable.getBitmap();
	    
	    for (int i = 0; i < images; i++){
	    	 obj_BitmapDrawable = (BitmapDrawable) res.getDrawable(bmpid[i]);
	         bitmaps[i] =  obj_BitmapDrawable.getBitmap();
	    }
	    
	}
	
	
	/**
	 * Resets to the solved board, where every cell of row r holds r, and picks a distinct picture
	 * per row. Row 0 always gets firstImage; other rows get firstImage plus
	 * 1..lastImage-firstImage-2, treating the ids as a consecutive range. The retry loop only ends
	 * if rows is at most lastImage-firstImage-1. For example, a span of 10 allows picks 1..8, so
	 * at most 9 rows.
	 */
	protected void Build(){
		
		// Keeps at least one row and one column pin-free; for example 4×4 allows 3 pins.
		int maxpins = Math.min(cols, rows) - 1;
		
		if (numpins >= maxpins) numpins = maxpins;
		
		cols_done=0;rows_done=0;completed_cols=0;completed_rows=0;
		
		images = rows;
        
		board = new int[rows][cols];
        
		bmpid = new int[images];
        
		bitmaps = new Bitmap[images];
		
		pins = new clsPin[numpins + 1];
        
		for (int r = 0; r < images; r++) {
        
			boolean bOK;
			
			do {
                bOK = true;
                bmpid[r] = r == 0 ? 0 : (int)(Math.random() * (lastImage - firstImage - 2)) + 1;
                bmpid[r] += firstImage;
                for(int i=0;i < r;i++){
                	if (bmpid[i] == bmpid[r]){
                		bOK = false;
                		break;
                	}
                }
			} while (! bOK);
			for(int c=0;c < cols;c++) board[r][c] = r;
		}
    
        // The last row's picture doubles as the background.
        idxBackground = images-1;
		
		if (play_mode == enModes.MODE_CLASSIC)
		{
			// MODE_CLASSIC starts with the hole in the bottom-right cell; onDraw never draws the
			// hole cell, though the board still holds rows-1 there until a slide writes over it.
			hole_row = rows - 1;
			
			hole_col = cols - 1;
		}
		else
		{
			hole_row = -1;
			
			hole_col = -1;
		}
	
		// Runs after bmpid is set so the bitmaps match the chosen pictures.
		PreloadBitmaps();
		
		// place each pin on a free random cell
		for (int i = 0;i < numpins;i++){
			clsPin newp;
			// Only an exact cell repeat is rejected, so two pins may share a row or a column.
			do {
                newp = new clsPin(RandomCol(),RandomRow());
                for (int p = 0; p < i ;p++){
                	if ((pins[p].col == newp.col)  && (pins[p].row == newp.row)){
                		newp = null;
                		break;
                	}
                }
			} while (newp == null);
			pins[i] = newp;
		}
	}
	
	
	/**
	 * Always makes the grid square, then starts a new shuffled game.
	 */
	protected void Rebuild(int newsize){
	 
		cols = newsize;
		
		rows = newsize;
		
		Build();
		
		Mix();
	}

	/**
	 * Runs rows*5 rounds of one random row scroll and one random column scroll, repeating the
	 * whole pass if the result happens to be solved. from_col -1 sends DoScroll down its rotation
	 * branch even in MODE_CLASSIC, so the hole stays fixed. Pinned lines are skipped by DoScroll.
	 * Other modes shift by 1 up to (size-1)/2+1 cells.
	 */
	protected void Mix(){
		
		do {
            for (int i = 0; i < rows * 5; i++){
        		if (play_mode == enModes.MODE_CLASSIC)
        		{
        			Scroll(hole_col, 0, RandomRow(),-1, -1);
        			
        			Scroll(0, hole_row, RandomCol(),-1, -1);
        		}
        		else
        		{
        			Scroll(RandomCol() / 2 + 1, 0, RandomRow(),-1, -1);
        			
        			Scroll(0, RandomRow() / 2 + 1, RandomCol(),-1, -1);
        		}
        	}
        } while (IsCompleted());

	}
	
	/**
	 * Counts leading uniform rows into rows_done and stops at the first mixed row. The
	 * bottom-right cell is skipped when it holds -1, so a vacated cell there still lets the puzzle
	 * count as solved. In MODE_SUPEREASY the uniform rows also become frozen.
	 */
	boolean IsCompletedPerRows() {
		rows_done = 0;
		completed_rows = 0;
		for(int r=0; r < rows; r++){
			int k =  board[r][0];
			for(int c=1; c < cols; c++){
				if (board[r][c] != -1 || c != cols - 1 || r != rows - 1){
					if (board[r][c] != k)return false;
				}
			}
			rows_done=r+1;
			if (play_mode == enModes.MODE_SUPEREASY)
				 completed_rows = rows_done;
		}
		return true;
	}
	
   	boolean IsCompletedPerCols() {
 		cols_done=0;
		completed_cols=0;
		for(int c=0; c<cols; c++){
			int k =  board[0][c];
			for(int r=1; r<rows; r++){
				if (board[r][c] != -1 || c != cols - 1 || r != rows - 1){
					if (board[r][c] != k)return false;
				}
			}
			cols_done=c+1;
			if (play_mode == enModes.MODE_SUPEREASY)
				completed_cols = cols_done;
		}
		
		return true;
	}

   	/**
   	 * The short-circuit means the column counters are refreshed only when the row check fails.
   	 */
   	boolean IsCompleted() {
	return IsCompletedPerRows() || IsCompletedPerCols();
    }

    	
   	/**
   	 * Draws the bitmap at its natural size with its top-left at x, y.
   	 */
   	protected void DrawBitmap(Canvas canvas, Bitmap bmp,int x, int y){
	    	
    	Rect rect = new Rect(x, y,  x + bmp.getWidth(), y + bmp.getHeight());
    	 	
		canvas.drawBitmap(bmp, null, rect, objPaint);    		
    }
    
    protected void DrawBackground(Canvas canvas, Bitmap bmp){
    	
    	// The background is a centred square on the larger side that covers the view and
    	// overflows the shorter side. For example, 600x800 gives an 800 square at left -100, top
    	// 0.
    	int side = Math.max(width,height);
        int left = (width - side)/2;
        int top = (height - side)/2;
                				
    	Rect rect = new Rect(left, top, left + side, top + side);
    	
    	// The caller's alpha is saved and put back at the end; the white color stays set.
    	int alpha = objPaint.getAlpha();
        
        objPaint.setAlpha(48);
    	    	   	 
   		canvas.drawBitmap(bmp, null, rect, objPaint);    		
   		    		
   		// 0xFFFFFF has a zero alpha byte, so the setAlpha(255) that follows is what makes the
   		// frame lines opaque white.
   		objPaint.setColor(0xFFFFFF);
   		        
        objPaint.setAlpha(255);
        
        // Four lines inset by a twentieth of the view on each side.
        canvas.drawLine(width/20,0,width/20,height,objPaint);

        canvas.drawLine(width-(width/20),0,width-(width/20),height,objPaint);

        canvas.drawLine(0,height/20,width,height/20,objPaint);

        canvas.drawLine(0,height-(height/20),width,height-(height/20),objPaint);
        
        objPaint.setAlpha(alpha);

    }
    
    
    /**
     * Left/top are inset by margin while right/bottom are x+celldim-2*margin. With celldim 193,
     * margin 6 and x 0, the picture spans 6..181.
     */
    protected void DrawTile(Canvas canvas, Bitmap bmp,int x,int y){
	    	
    	Rect rect = new Rect(margin + x, margin + y,  x + celldim - margin *2 , y + celldim - margin*2);
    	 	
		canvas.drawBitmap(bmp, null, rect, objPaint);    	
    }
    
    /**
     * Draws a translucent tile backdrop at alpha 144 and then the picture. Any exception, such as
     * an image index with no bitmap, is caught and replaced by a half-transparent green square so
     * drawing continues.
     */
    protected void DrawCell(Canvas canvas, int image,int x,int y,boolean bDrawTile, boolean bDrawImage){

    	try {
    		if (bDrawTile){
                Rect rectTile = new Rect(x, y,  x + celldim , y + celldim);
                objPaint.setAlpha(144); 
                canvas.drawBitmap(bmp_tile, null, rectTile, objPaint);    
                objPaint.setAlpha(255);
       	    }		
   		    if (bDrawImage) DrawTile(canvas, bitmaps[image],x,y);
           }
    	catch (Exception e){
    	    objPaint.setColor(0x40FF20);
            objPaint.setAlpha(128);
    	    canvas.drawRect(x, y, x+celldim, y+ celldim, objPaint);	    
    	}
    }
    
 	/**
 	 * Layout is recomputed on every draw. For a 600×800 view and a 3×3 board: cellw = 600/3-1 =
 	 * 199, space 19, margin 6, celldim 193, posx (600-597)/2 = 1 and posy 101.
 	 */
 	@Override
    protected void onDraw(Canvas canvas) {
        
    super.onDraw(canvas);
        
    int left,top,right,bottom,h,v,newy,image;
	boolean bDrawImage,bDrawTile;
    
    width = getWidth();
    height = getHeight();

	cellw = Math.min(height,width) / Math.max(cols,rows) - 1;
		
	space = cellw  / 10;
	
	margin = space / 3;

	celldim = cellw - margin;
	
	posx = (width -  (cellw*cols))/2; 
	
	posy = (height - (cellw*rows))/2;

	DrawBackground(canvas,bmp_background);
	
	left = posx + margin;top = posy + margin;

	right = posx + cols*cellw;bottom = posy + rows * cellw;
    
	// Clips to the grid so dragged cells do not paint outside it.
	canvas.clipRect(left,top,right,bottom, Region.Op.REPLACE);

    for (int r = 0; r < rows;r++)
    {
    	// From the first unfrozen row on, the clip top moves below the frozen rows so moving cells
    	// cannot cover them.
    	if (completed_rows > 0 && r==completed_rows) top = posy + margin + cellw * r ;
    	
    	for (int c=0; c < cols;c++){
    		    		
    		// Likewise keeps moving cells off the frozen leading columns.
    		if (completed_cols > 0 && c>=completed_cols)
    			canvas.clipRect(left + (completed_cols * cellw),top,right,bottom, Region.Op.REPLACE);
    		else    		
    			canvas.clipRect(left,top,right,bottom, Region.Op.REPLACE);
    	    	
    		h = 0;
    		v = 0;
    	    
    		// Offsets apply to the touched column (vertical drag) and touched row (horizontal
    		// drag); cellcol/cellrow are -1 when idle, so nothing matches.
    		if(c == cellcol) v = diry;
    			
    		if(r == cellrow) h = dirx;
    			
    		if (play_mode == enModes.MODE_TWIN)
    			{
    			    // The twin line wraps, so dragging the last column also moves column 0.
    			    if(diry!=0 && c == (cellcol + 1) % cols)  v = diry;
    			    if(dirx!=0 && r == (cellrow + 1) % rows) h = dirx;
    			}
    			
    		if (play_mode == enModes.MODE_INCREDIBLE)
    			{
    			    // The mirrored line moves the opposite way; for example cols 4 and cellcol 1
    			    // mirror to 2. The middle line of an odd size has no partner.
    			    int newcellcol = cols - 1 - cellcol;
    			    int newcellrow = rows - 1 - cellrow;
    			    if(diry!=0 && c == newcellcol && cellcol != newcellcol) v = -diry;
    			    if(dirx!=0 && r == newcellrow && cellrow != newcellrow) h = -dirx;
    			}
    					
            if (play_mode == enModes.MODE_CLASSIC)
            	{
    			// Only cells between the touched cell and the hole move. Dragging right from
    			// column 0 with the hole in column 2 moves columns 0..2, and the offset is clamped
    			// to one cell since only one slot is free.
    			if ((h > 0 && (c < cellcol || c > hole_col)) 
    				    || (h < 0 && (c > cellcol || c < hole_col))) h=0;
    			if ((v > 0 && (r < cellrow|| r > hole_row))
    				    || (v < 0 && (r > cellrow|| r < hole_row))) v=0;
    				
    			if (h > cellw) h = cellw;
    			if (v > cellw) v = cellw;
    			if (h < -cellw) h = -cellw;
    			if (v < -cellw) v = -cellw;
            	}
    			
    		// Frozen or pinned lines never show an offset.
    		if(  (c < completed_cols)
    		  || (h != 0 && RowIsLocked (r)))  {h = 0;} 
    			
    		if 	(r < completed_rows
    		  || (v != 0 && ColIsLocked (c)))  {v = 0;} 
    		  
    		image = board[r][c];
    			
    		// -1 is a vacated cell and is not drawn.
    		if (image >= 0){
                newy = margin + v + cellw * r;
                
                int newx = margin + h +  cellw * c;
    			
                // Wraps a cell that left the unfrozen span back to the other side. With cellw 199,
                // margin 6, 3 columns, c 2 and h 210: newx 616 ≥ 603, so it becomes 19.
                if (c >= completed_cols){
                	 if (newx >= margin + cellw * cols) newx -=  cellw * (cols - completed_cols);
                	 if (newx < margin + cellw * completed_cols) newx += cellw * (cols - completed_cols);
                }
               
                if (r >= completed_rows){
               	    if (newy >= margin + cellw * rows) newy -=  cellw * (rows - completed_rows);
           	        if (newy < margin + cellw * completed_rows) newy += cellw * (rows - completed_rows);
               }
                
                // The hole cell is skipped.
                if (! (c == hole_col && r==hole_row)) {
                	
                // Cells beyond the leading uniform rows and columns get a tile backdrop. In
                // MODE_HIDDEN such a cell shows its picture only while it is being dragged.
                bDrawTile = (c >= cols_done && r >= rows_done);
                
                bDrawImage = (!bDrawTile || play_mode != enModes.MODE_HIDDEN || h != 0 || v != 0);
                
                DrawCell(canvas,image,posx+newx,posy+newy,bDrawTile,bDrawImage);
                
                // A cell straddling the right edge is drawn again one free span to the left, so
                // its overflow appears at the opposite edge; MODE_CLASSIC never wraps.
                if (h != 0 && (cellw + newx) > (cols * cellw)  
                		&& ! (play_mode == enModes.MODE_CLASSIC)){
                	    newx -= ((cols - completed_cols) * cellw);
	                    DrawCell(canvas,image,posx+newx, posy+newy,true,true);
                }
                
                if (v != 0 && (cellw + newy) > (rows * cellw) 
                		&& ! (play_mode == enModes.MODE_CLASSIC)) {
                	    newy -= ((rows - completed_rows) * cellw);
	                    DrawCell(canvas,image,posx+newx, posy+newy,true,true);
                }
                }    			
    		}
    	}
    }

    // Resets the clip to the whole view so pins draw over any cell.
    canvas.clipRect(0,0,width,height,Region.Op.REPLACE);
    
    // Draw pins
    
    for (int i = 0; i < numpins; i++)
			DrawTile(canvas,pin_bitmap, posx + margin + pins[i].col * cellw, posy + margin + pins[i].row * cellw);
		
    }
    
    /**
     * A row is locked when frozen or when any pin sits in it.
     */
    boolean RowIsLocked(int r){
    	if (r < completed_rows){
    		return true;
    	}
    	else {
            for(int i=0; i< numpins; i++){
        	    if (pins[i].row == r) return true;
    	    }
    	    return false;
    	}
    }

    /**
     * Column counterpart of RowIsLocked.
     */
    boolean ColIsLocked(int c){
    	if (c < completed_cols){
    		return true;
    	}
    	else {
            for(int i=0; i< numpins; i++){
                if (pins[i].col == c) return true;
    	    }
    	    return false;
    	}
    }

    
    /**
     * Takes the rotation branch for Mix (negative from) and for every non-classic mode; it refuses
     * pinned lines and rotates only the unfrozen span. The MODE_CLASSIC branch ignores the shift
     * size and uses only its sign. Cells step from the hole back to the touched cell, the touched
     * cell becomes -1 and the hole moves there.
     */
    protected void DoScroll(int h,int v,int row_col,int from_col,int from_row){
    	
    	int i,free_rows,free_cols; 
    	
    	if (from_col < 0 || from_row < 0 || play_mode != enModes.MODE_CLASSIC){
        	for(i=0; i< numpins; i++){
        		if ((h!=0 && pins[i].row == row_col)||(v!=0 && pins[i].col == row_col))
        			return;
        	}   
    	
    	if(h!=0 && row_col>=0 && row_col < rows) 
            {                     
                free_cols=cols-completed_cols;
                if (h < 0) h = h % free_cols + free_cols;
                int[] temp = new int[cols];
                // Rotates only the unfrozen columns completed_cols..cols-1. A negative shift is
                // taken modulo the span and made positive by adding the span. Example:
                // cols 4, completed_cols 1, h -1 gives span 3 and h 2; column 1 moves to column 3,
                // which is a left shift by one.
                for(i = completed_cols;i < cols ; i++) 
                        temp[ completed_cols + ((i-completed_cols +h) % free_cols) ] = board[row_col][i];
                for(i=completed_cols;i< cols ; i++)
                        board[row_col][i] = temp[i];
            }
            if(v!=0 && row_col>=0 && row_col < cols) 
            {                    
                free_rows = rows-completed_rows;
                // A positive v moves cells down; with rows 3 and nothing frozen, v 1 sends row 0
                // to 1, 1 to 2 and 2 to 0.
                if (v < 0) v = v % free_rows + free_rows;
                int[] temp = new int[rows];
                for(i=completed_rows;i< rows ; i++) 
                           temp[completed_rows + ((i-completed_rows+v) % free_rows)] = board[i][row_col];
                for(i=completed_rows;i< rows ; i++)
                           board[i][row_col] = temp[i];
            }
    	}
    	
    	else
    	{
    		// inc walks from the hole toward the touched cell: a rightward drag means the hole is
    		// to the right, so the walk goes left.
    		int inc = 0;
    		// MODE_CLASSIC
    		
    		if (h > 0) inc = -1;
    		else
    		if (h < 0) inc =  1;  
    		else
    		if (v > 0) inc = -1;
    		else
    		if (v < 0) inc =  1;   

    		if (h != 0){     				
       		// Example: hole_col 2, from_col 0, h > 0: column 2 takes column 1, column 1 takes
       		// column 0, then column 0 becomes -1 and hole_col becomes 0.
       		for (i = hole_col;i != from_col;i += inc)
       		    board[row_col][i] = board[row_col][i+inc];
       		       
       		board[row_col][from_col] = -1;
       		hole_col = from_col;
    		}
    		
    		if (v != 0){
    			for (i = hole_row;i != from_row;i += inc)
           		    board[i][row_col] = board[i + inc][row_col]; 
           	    board[from_row][row_col] = -1;
                hole_row = from_row;
    		}
    	}
    }
    
	protected void Scroll(int h,int v,int row_col,int from_col,int from_row){

        DoScroll(h,v,row_col,from_col,from_row);
        int i;
        
		switch(play_mode)
        {
        	case MODE_TWIN:
        		if (dirx == 0)
        			DoScroll(h,v,(row_col + 1) % rows,from_col,from_row);
        		else
        			DoScroll(h,v,(row_col + 1) % cols,from_col,from_row); 
        		break;
        	case MODE_INCREDIBLE:
        		if (dirx == 0)
        		{
        			i = (rows - 1 - row_col);
        			if (row_col != i) DoScroll(h,-v,i,from_col,from_row);
        		}
        		else
        		{
        			i = (cols - 1 - row_col);
        			if (row_col != i) DoScroll(-h,v,i,from_col,from_row);
        		}  
        		break;
        }
	}
	
	public void PlaySound(int res){
		 // Does nothing when the view is not hosted by AbababActivity.
		 if (ababab != null) ababab.PlaySound(res);   	
	}	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		float x,y;
		
		// Touches are ignored until onDraw has set cellw; true is returned anyway so the gesture
		// keeps being delivered.
		if (cellw > 0){

		x = event.getX() - posx;
		
		y = event.getY() - posy;
		
		switch (event.getAction()) {
		
		case MotionEvent.ACTION_DOWN:
			
			downX = (int)x;

			downY = (int)y;	
			
			// Half a space is taken off before dividing by the pitch; with cellw 199 and space 19,
			// y 210 gives (210-9)/199, which is row 1.
			cellrow = (int)Math.floor((float)(downY - space/2) / cellw);
			
			cellcol = (int)Math.floor((float)(downX - space/2) / cellw);
			
			// Rejects a touch outside the grid, or in MODE_CLASSIC a cell sharing neither the
			// hole's row nor its column.
			if(   (play_mode == enModes.MODE_CLASSIC && (cellcol != hole_col && cellrow != hole_row)) 
				   || cellrow < 0 || cellrow >= rows || cellcol < 0 || cellcol >= cols)
				{
					cellrow = -1;cellcol = -1;
					diry = 0;dirx = 0;
				}
			else {diry = 0;dirx = 0;} 
			
			break;
	    case MotionEvent.ACTION_UP:
			if(dirx!=0 || diry!=0){
			
			int h, v;
               
			// Converts pixels to whole cells with a quarter-cell head start. With cellw 199: dirx
			// 150 gives (49+150)/199 = 1, dirx 140 gives 0, and dirx -150 gives -199/199 = -1,
			// since Java division truncates toward zero.
			if (dirx > 0)
				h = (cellw / 4 + dirx) / cellw;
			else
				h = (dirx - cellw / 4) / cellw;
               
			if (diry > 0)
				v = (cellw / 4 + diry) / cellw;
			else
				v = (diry - cellw / 4) / cellw;
               
			// A horizontal drag scrolls the touched row, a vertical one the touched column; the
			// touched cell is also passed as the slide origin for MODE_CLASSIC.
			int row_col = (dirx == 0) ? cellcol : cellrow;
			if (h != 0 || v != 0)
				{
				Scroll(h, v,row_col,cellcol,cellrow);
				PlaySound(R.raw.teu);
				}
			diry = 0;
			dirx = 0;
			cellrow = -1;
			cellcol = -1;
			
			  }
			// Checked on every release, even without a move. The non-cancelable dialog either
			// moves to a larger board or finishes the activity.
			if (IsCompleted()){
				this.invalidate();
				ababab.ShowToast(R.string.ababab);
				winCount++;
				PlaySound(winCount % 2 == 0 ? R.raw.ababab : R.raw.ababab_sabri);
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.getContext());
				alertDialogBuilder.setTitle(R.string.ababab);
				 alertDialogBuilder
				 .setMessage(R.string.complimenti)
				 .setCancelable(false)
				 .setPositiveButton(R.string.continua,new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog,int id) {
					  // The next level is one cell wider and taller, up to one row for each picture
					  // that Build can draw.
					  Rebuild(Math.min(cols + 1, lastImage - firstImage - 1));
					  ababab.abababview.invalidate();
				   }
				 })
				 .setNegativeButton(R.string.menu,new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog,int id) {
					  ababab.finish();
					}
				 });
				
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
			break;
	    case MotionEvent.ACTION_MOVE:
			// Axis lock: the dominant direction sets its offset only while the other offset is
			// still 0, so once a drag has an axis it keeps it.
			int dx = (int)x - downX;
			int dy = (int)y - downY;
			if (Math.abs(dx)>Math.abs(dy))
				{
					if (diry == 0)
					{
						dirx = dx;
					}
				}
			else 
			if (dirx == 0)
			{
				diry = dy;
			}
			
			// A rejected touch (cellrow -1) never drags. In MODE_CLASSIC a drag survives only along
			// the hole's line and toward the hole. The unused axis also needs matching signs of 0,
			// so the hole must share that line.
			if(  cellrow < 0 || play_mode == enModes.MODE_CLASSIC && 
				 (((dirx != 0 && cellrow != hole_row) || (diry != 0 && cellcol != hole_col)
                     || Math.signum(dirx)!=Math.signum(hole_col-cellcol)
                     || Math.signum(diry)!=Math.signum(hole_row-cellrow)))){
					diry = 0;
					dirx = 0;	
			}
			
			
			// A pin in the touched row or column cancels the drag on every move.
			for(int i=0; i< numpins; i++){
				if ( dirx != 0  && pins[i].row == cellrow) {dirx = 0;break;}
                if ( diry != 0  && pins[i].col == cellcol) {diry = 0;break;}
		    }
			
			break;
		}
		
		// Redraws after each event so onDraw shows the live offset.
		this.invalidate();

		}
		
		return true;
	}
	
	/**
	 * Bounds of the drawable id range Build picks pictures from; field initializers run before the
	 * constructor body, so they are set when it calls Rebuild.
	 */
	int firstImage = R.drawable.ababab, lastImage = R.drawable.wolf;

	/**
	 * Keeps the screen on and takes the hosting AbababActivity, falling back to null for any other
	 * context, then starts a shuffled 3×3 game.
	 */
	public AbababImage(Context context, AttributeSet attrs) {
	  	
		super(context,attrs);
      
		setKeepScreenOn(true);
        
		try {
			ababab = (AbababActivity)this.getContext();
        } 
        catch (Exception e){ababab = null; 	}
        
        Rebuild(3);
   }

}
