package st.clest.ime

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View
import android.widget.OverScroller
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

class KeyboardView(context: Context) : View(context) {
    private var aiCandidate: JSONObject? = null
    private var aiId: String? = null
    private var compositionOffset = 0f
    private var compositionPressOffset: Float? = null
    private var heldCandidates: List<JSONObject>? = null
    private var origin: Target? = null
    private var pendingSnapshot: JSONObject? = null
    private var pendingCandidateContinuation = false
    private var showAiSlot = false
    private var contentOffset = 0f
    private var contentMax = 0f
    private var stripOffset = 0f
    private var stripMax = 0f
    private var flingHorizontal = false
    private var scrollDragging = false
    private var scrollVisibleAt = 0L
    private val paint: Paint
    private val motion: KeyboardMotion
    private val candidateLayout: CandidateLayout
    private var targets: MutableList<Target>
    private var keyTouchBounds: Map<Int, RectF>
    private val candidatePages: CandidatePages
    private val scrollViewport: RectF
    private var panel: String
    private val scroller = OverScroller(context)
    private val candidateLongPress: Runnable
    private val regularFont: Typeface
    private val action: (String, String?, Int, Float, Float) -> Unit
    private fun drawScrollingGrid(c: Canvas, count: Int, columns: Int, rowDp: Float, item: (Int, RectF)->Unit) {
        val row=d(rowDp); contentMax=max(0f,ceil(count/columns.toFloat())*row-scrollViewport.height()); contentOffset=contentOffset.coerceIn(0f,contentMax)
        // Only rows that overlap the viewport are drawn. For example, with a 50px row, 4 columns,
        // offset 120 and a 200px viewport, cells 8 until 28 are drawn, capped at count.
        val first=(contentOffset/row).toInt()*columns; val last=min(count,ceil((contentOffset+scrollViewport.height())/row).toInt()*columns); c.save(); c.clipRect(scrollViewport)
        // The item callback must add exactly one target per cell; this clips that target to the
        // viewport, so a half-visible cell only takes touches on its visible part.
        for(i in first until last){val rect=RectF(width.toFloat()*(i%columns)/columns,scrollViewport.top+i/columns*row-contentOffset,width.toFloat()*(i%columns+1)/columns,scrollViewport.top+(i/columns+1)*row-contentOffset);item(i,rect);targets.last().rect.intersect(scrollViewport)}
        c.restore(); drawScrollBar(c)
    }
    private fun drawScrollBar(c: Canvas) {
        // The bar is fully opaque while dragging or flinging. After 650ms idle it fades out over
        // 250ms and is gone by 900ms.
        val still=SystemClock.uptimeMillis()-scrollVisibleAt; val alpha=if(scrollDragging||!scroller.isFinished)1f else (1f-(still-650)/250f).coerceIn(0f,1f)
        if(contentMax>0f&&alpha>0f){
            // The thumb height is proportional to the visible share, with a minimum of 18dp. For
            // example, a 400px viewport with contentMax 600 gives 400²/1000 = 160px.
            val height=max(d(18f),scrollViewport.height().pow(2)/(contentMax+scrollViewport.height())); val top=scrollViewport.top+contentOffset/contentMax*(scrollViewport.height()-height)
            // Frames keep being posted until the fade finishes, because nothing else redraws while
            // idle.
            paint.color=blend(bg,palette.muted,.65f*alpha); c.drawRoundRect(RectF(width-d(3f),top,width.toFloat(),top+height),d(2f),d(2f),paint); if(still<900&&!scrollDragging)postInvalidateOnAnimation()
        }
    }
    private fun resetScroll() {
        // A pending long press is cancelled too, so it cannot fire on content that has just been
        // replaced.
        removeCallbacks(candidateLongPress); scrollVisibleAt=SystemClock.uptimeMillis(); scroller.forceFinished(true); contentOffset=0f; contentMax=0f; scrollViewport.setEmpty()
    }
    /**
     * Restamping the time makes the scroll bar reappear on every offset change.
     */
    private fun setContentOffset(value: Float) { scrollVisibleAt=SystemClock.uptimeMillis(); contentOffset=value.coerceIn(0f,contentMax); invalidate() }
    override fun computeScroll() {
        if(scroller.computeScrollOffset()){
            // One scroller serves both axes. flingHorizontal decides whether it drives the strip
            // offset or the vertical content offset.
            if(flingHorizontal){stripOffset=scroller.currX.toFloat().coerceIn(0f,stripMax); invalidate()}else setContentOffset(scroller.currY.toFloat())
            postInvalidateOnAnimation()
        }
    }
    companion object {
        private val pinyinToneLabels=arrayOf("","¹","²","³","⁴","⁵")
    }
    private fun drawSegmentationMenu(c: Canvas) {
        val raw=snapshot.optJSONObject("selection")
        if(raw == null){segmentationMenu=false;return}
        // Without a selection or segmentation data the menu closes itself instead of drawing
        // empty.
        val segmentation=snapshot.optJSONObject("segmentation")?:run{segmentationMenu=false;return}; val w=width.toFloat()
        text(c,"选择分词方式",d(12f),d(29f),16f); segmentationButton(c,"input_segmentation_close","返回",RectF(w-d(64f),0f,w,d(44f)),inputBinding(raw.getInt("start"),raw.getInt("end")))
        scrollViewport.set(0f,d(44f),w,height.toFloat())
        // The first option has null ends, which is sent as JSONObject.NULL to restore automatic
        // segmentation.
        val options=mutableListOf<Pair<String,JSONArray?>>("恢复自动" to null)
        val source=segmentation.optJSONArray("options"); for(i in 0 until (source?.length() ?: 0)){val option=source!!.getJSONObject(i);options.add(option.getString("label") to option.getJSONArray("ends"))}
        paint.textSize=d(15f);paint.typeface=regularFont
        // breakText is forced to at least one character so a glyph wider than the line still
        // advances and the loop ends.
        val wrapped=options.map{(label,_)->buildList{var start=0;while(start<label.length){val count=paint.breakText(label,start,label.length,true,w-d(32f),null).coerceAtLeast(1);add(label.substring(start,start+count));start+=count}}}
        // For example, three wrapped lines give 16 + 3×22 = 82dp, and a single line stays at the
        // 48dp minimum.
        val heights=wrapped.map{max(d(48f),d(16f)+it.size*d(22f))}
        // 40dp is reserved below the options for the hint shown when there are more schemes.
        contentMax=max(0f,heights.sum()+(if(segmentation.optBoolean("more")) d(40f) else 0f)-scrollViewport.height()); contentOffset=contentOffset.coerceIn(0f,contentMax)
        var y=scrollViewport.top-contentOffset
        c.save(); c.clipRect(scrollViewport)
        options.forEachIndexed{index,(label,ends)->
            val box=RectF(d(6f),y,w-d(6f),y+heights[index]); val visible=RectF(box)
            if(visible.intersect(scrollViewport)){targets.add(identify(Target("input_segmentation",label,visible,inputBinding(raw.getInt("start"),raw.getInt("end")).put("ends",ends?:JSONObject.NULL).toString())))
                // When current_ends is absent, both sides are null, so the restore-automatic
                // option is the highlighted one.
                paint.color=if(ends?.toString()==segmentation.optJSONArray("current_ends")?.toString()) palette.highlight else palette.utility;c.drawRoundRect(RectF(box).apply{inset(0f,d(3f))},d(8f),d(8f),paint)
                wrapped[index].forEachIndexed{line,_->text(c,wrapped[index][line],box.left+d(10f),box.top+d(27f+line*22f),15f,green)}
            }
            y+=heights[index]
        }
        if(segmentation.optBoolean("more")) text(c,"方案较多，可缩小选区",d(12f),y+d(25f),13f,palette.muted)
        c.restore(); drawScrollBar(c)
    }
    private fun drawCandidatePanel(c: Canvas) {
        val w=width.toFloat(); val raw=snapshot.optString("raw"); val units=snapshot.optJSONArray("units")
        // Each letter of the raw input is followed by its tone as a superscript digit
        val preedit=buildString{
            raw.forEachIndexed{index,char->
                append(char); val tone=units?.optJSONObject(index)?.optInt("tone",0)?:0; if(tone>0) append(pinyinToneLabels[tone])
            }
        }; val limit=w-d(48f)
        val rows=d(44f); drawComposition(c,RectF(0f,0f,limit,rows)); targets.add(identify(Target("composition",preedit,RectF(0f,0f,limit,rows)))); add(c,"collapse","⌨",w-d(48f),0f,w,rows)
        val segmenting=snapshot.optJSONObject("selection") != null
        if(segmenting) drawSegmentationControls(c,rows)
        scrollViewport.set(0f,rows+if(segmenting) d(44f) else 0f,w,height.toFloat()); val save=beginContentMotion(c,scrollViewport.top); drawCandidates(c,true); c.restoreToCount(save)
    }
    private fun candidateItems():List<JSONObject>{
        // While candidates are held, the frozen list is returned so cells do not shift under the
        // finger.
        heldCandidates?.let{return it}
        // The AI candidate is appended only when its slot is shown and no local candidate has the
        // same id.
        val localItems=candidatePages.items; val extra=aiCandidate?.takeIf{showAiSlot&&localItems.none{candidate->candidate.optString("id")==it.optString("id")}}; return extra?.let{localItems+it} ?: localItems
    }
    private fun releaseCandidates(){
        // A snapshot deferred during the hold is applied only now, together with its continuation
        // flag.
        compositionPressOffset?.let{compositionOffset=it};compositionPressOffset=null;heldCandidates=null;val next=pendingSnapshot;val continueCandidates=pendingCandidateContinuation;pendingSnapshot=null;pendingCandidateContinuation=false;if(next!=null)updateSnapshot(next,continueCandidates)
    }
    private fun drawCandidates(c: Canvas, expanded: Boolean) {
        // The expanded panel scrolls vertically and the strip scrolls horizontally; each axis
        // keeps its own offset and maximum.
        val items=candidateItems(); val cells=candidateLayout.arrange(items,scrollViewport.width(),expanded,snapshot.optString("raw").length); if(expanded){contentMax=max(0f,candidateLayout.extent-scrollViewport.height());contentOffset=contentOffset.coerceIn(0f,contentMax)}else{stripMax=max(0f,candidateLayout.extent-scrollViewport.width());stripOffset=stripOffset.coerceIn(0f,stripMax)}; val idx0=snapshot.optJSONArray("candidates")?.optJSONObject(0)?.optString("id");c.save();c.clipRect(scrollViewport)
        cells.forEach{candidate->
            val rect=RectF(candidate.bounds).apply{offset(scrollViewport.left-if(expanded)0f else stripOffset,scrollViewport.top-if(expanded)contentOffset else 0f)}; val clipped=RectF(rect); if(!clipped.intersect(scrollViewport))return@forEach; val item=candidate.item; val text=item.getString("text"); val id=item.getString("id");val target=identify(Target("candidate",text,clipped,id,if(candidate.partial)"保留后续拼音" else ""));targets.add(target)
            // The first and AI candidates are always tinted; others are tinted only while pressed
            // or fading after release. A press does not count during a scroll drag.
            val first=target.data==idx0;val ai=target.data==aiId;val held=!scrollDragging&&origin?.virtualId==target.virtualId;val progress=if(held)1f else if(motion.releasedId==target.virtualId)motion.release else 0f;if(first||ai||progress>0f){paint.color=blend(bg,palette.highlight,if(first||ai)0.55f+.45f*progress else progress);c.drawRoundRect(RectF(rect).apply{inset(d(3f),d(if(expanded)3f else 6f))},d(9f),d(9f),paint)}
            candidate.text.paint.color=if(first||ai)green else ink
            val textY=rect.top+(rect.height()-candidate.text.height)/2
            c.save();c.translate(rect.left+d(12f),textY);candidate.text.draw(c);c.restore();if(!expanded){paint.color=palette.line;c.drawRect(rect.right-d(.5f),rect.top+d(19f),rect.right,rect.bottom-d(19f),paint)}
        }
        c.restore()
        // Request the next page of candidates once scrolling nears the end of the loaded ones
        val near=if(expanded) contentMax-contentOffset<scrollViewport.height()*2 else stripMax-stripOffset<scrollViewport.width(); if(heldCandidates==null&&candidatePages.items.size<candidatePages.total&&near)post{if(panel.isEmpty()&&hasComposition(snapshot))action("candidate_more",null,0,0f,0f)};if(expanded)drawScrollBar(c)
    }
    /**
     * Keys may have touch bounds that differ from their drawn rect.
     */
    private fun touchBounds(target: Target): RectF { return keyTouchBounds[target.virtualId] ?: target.rect }
}
