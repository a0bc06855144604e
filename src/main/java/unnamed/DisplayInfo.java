package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DisplayInfo extends Panel
{
  private boolean         centered, scrollable;
  private int             scrollOffset, pageSize, lineCount;
  private String          text;



  public DisplayInfo( Display canvas)
  {
    super( canvas);
  }



  /**
   * Builds the whole text once, wraps it into buffer and sets the scroll state; paint only reads
   * the result.
   */
  public final void setModel( ScreenDef mdl)
  {
    super.setModel( mdl);
    scrollOffset = 0;

    StringBuffer  res = new StringBuffer(1024);
    Event fields[];

    // validate the field definitions to get a nice error message
    // instead of an exception
    Logger.assertTrue( (fields = mdl.getFields()) != null && fields.length > 0,
                       "Missing fields in sdef #"+ mdl.screenId);

    if( mdl.style == 1)
    {
      // one line for each listed item
      Event fld;
      PersistentStore[] elements =
          RequestHandler.getChildren( domain, model.getSlotValue());

      fld = fields[0];

      // A null list or a null first field shows the placeholder text instead of failing.
      if( elements == null || fld == null)
        res.append(">> No Items <<");
      else
      {
        String label = fld.label, val_attr = fld.description;
        String value;

        try
        {
          for( int i=0; i< elements.length; i++)
          {
            value = elements[i].getAttributeMapped( label);
            // put the optional label
            if( value != null)
              res.append( makeLabel( value));

            // put the real data
            res.append( elements[i].getAttributeMapped( val_attr));
            res.append('\n');
          }
        }
        catch( Exception e)
        {
          e.printStackTrace();
        }
      }
    }
    else
    {
      // the screen will be displayed as it comes from the field list
      Event fld;
      String repl;
      String src;

      for( int i=0; i< fields.length; i++)
      {
        fld = fields[i];
        int fldType = fld.code;
        src  = fld.label;
        repl = fld.description;

        switch( fldType)
        {
        // Type 3 prints a translated value after an optional label; without a value the label text
        // is shown with its tokens replaced.
        case 3:
          {
            if( repl != null)
            {
              repl = RequestHandler.resolveKey( repl, domain);
              repl = StringUtil.trimToEmpty(repl);

              // if not an empty label then add it
              if( !StringUtil.isEmpty(src) )
                repl = makeLabel(src) + repl;

              res.append( repl);
            }
            else
            {
              res.append( RequestHandler.processKeys( src, domain) );
            }
          }
          break;

        case 5:
          {
            // always just text
            res.append( RequestHandler.processKeys( src, domain) );
          }
          break;

        default:
          Logger.assertTrue( false, "unsupported field type in DisplayInfo screen: "+fldType);
        }

        res.append('\n');
      }
    }

    // split the new content into lines
    lineCount = Display.wrapText( res, textLineEnds, 0, canvas.getBodyWidth(),
                          40);

    // Wrapping stores line end offsets in textLineEnds, each kept in the low 16 bits as an offset into
    // this text.
    text = new String(res);
    // styles 2 and 3 are centered horizontally,
    // short ones also vertically
    centered = scrollable = false;

    if( model.style == 2 ||
        model.style == 3)
    {
      scrollable = true;
      // Content shorter than the visible area is centered vertically as well.
      if( getContentHeight() < canvas.getBodyHeight() )
        centered = true;
    }

    // For example a content height of 200 with a line height of 20 gives a page of 10 lines.
    pageSize = canvas.getBodyHeight() / canvas.itemHeight;

    updateScroll();
  }

  // end setModel()


  public final void release()
  {
    // to free the memory
    text = null;
  }





  // Ensures that a label ends with a punctuation sign
  // and will add a colon at the end otherwise

  private static String makeLabel( String lbl)
  {
    Logger.assertTrue( lbl!=null &&
                       lbl.length() > 0, "DisplayInfo.makeLabel: empty label");

    // A label ending in '.', '?', '-' or ':' stays as it is; "Name" becomes "Name: ".
    switch( lbl.charAt( lbl.length()-1) )
    {
    case '.':
    case '?':
    case '-':
    case ':': break;
    default:
      lbl += ": ";
    }

    return lbl;

  } // makeLabel()






  /**
   * Scrolls on navigation keys and returns a command code: 0 none, 1 up at the top, 2 and 3 for
   * keys 7 and 2.
   */
  public final int handleKey( int key_code)
  {
    int rmt_cmd;

    rmt_cmd = 0;

    switch( key_code)
    {
    case 6:  // down
      if( scrollOffset + pageSize < lineCount)
      {
        scrollOffset++;
        updateScroll();
      }
      break;

    case 5: // up
      if( scrollOffset > 0)
      {
        scrollOffset--;
        updateScroll();
      }
      else
        rmt_cmd = 1;
      break;

    case 2:
      rmt_cmd = 3;
      break;
    case 19: // page down
      // Page down is clamped so the last page stays full; with fewer lines than a page it stays at
      // 0.
      scrollOffset += pageSize;
      if( scrollOffset + pageSize >= lineCount)
      {
        scrollOffset = lineCount - pageSize;
        if( scrollOffset < 0)
          scrollOffset = 0;
      }
      updateScroll();
      break;
    case 18:  // page up
      scrollOffset -= pageSize;
      if( scrollOffset < 0)
        scrollOffset = 0;

      updateScroll();
      break;

    case 7:
      rmt_cmd = 2;
      break;
    default:
    }

    return rmt_cmd;
  }



  public final void paint( Graphics g)
  {
    int xc, height = canvas.getBodyHeight();
    int yStart, yOffset = 0, lineStart;

    yStart = canvas.getBodyY();

    int align=0;
    int nextLineOff;

    if( scrollable)
    {
      align = Graphics.HCENTER | Graphics.TOP;
      xc = canvas.getWidth() / 2;
    }
    else
    {
      xc = Display.getBodyX();
      align = Graphics.TOP | Graphics.LEFT;
    }

    // vertical centering of short content
    if( centered)
      yStart += (height - getContentHeight()) / 2;

    if( model.style == 2)
      g.setColor( 0xc00000);
    else
      g.setColor( 0x3d247b);

    // The first visible line starts where the line before it ended; line 0 starts at offset 0.
    lineStart = scrollOffset == 0 ? 0 : (textLineEnds[ scrollOffset-1] & 0xFFFF);

    for( int i=scrollOffset; i< lineCount; i++)
    {
      nextLineOff = textLineEnds[i] & 0xFFFF;

      Display.drawSubstringFont( g, 0, text, lineStart, nextLineOff-lineStart, xc, yOffset + yStart, align);
      lineStart = nextLineOff;

      yOffset += canvas.itemHeight;
      // Drawing stops once the content height is filled.
      if( yOffset >= height)
        break;
    }

    return;
  } //paint






  /**
   * Returns the content height in pixels, not a number of items.
   */
  public final int getContentHeight()
  {
    return canvas.itemHeight * lineCount;
  }



  private void updateScroll()
  {
    if( lineCount > pageSize)
      canvas.setOverlay( scrollOffset, pageSize, lineCount);
    else
      canvas.hideOverlay();
  }




  public final void onResize()
  {
    updateScroll();
  }
  public final void setSelectedIndex( int index) { }

}
