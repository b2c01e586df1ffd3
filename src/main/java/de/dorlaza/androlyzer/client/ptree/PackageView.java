/*
 * Draws a file tree as a touchable sunburst chart: a central disc for the current root, an inner
 * ring for its children and an outer ring for its grandchildren, each sector's angle proportional
 * to size. getView builds the FileNode tree from JSON, createRings turns the current root into
 * angular sectors, initializeCartesian picks the centre and ring radii, and SampleView paints
 * them. A touch is converted to a radius and angle and matched to a sector. findNode then moves
 * currentRoot up to the parent or down to the touched node, after which the rings are rebuilt and
 * the view redrawn.
 */
package de.dorlaza.androlyzer.client.ptree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import de.dorlaza.androlyzer.client.util.Util;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Package view for Android.
 */
public class PackageView {
    /**
     * One drawn sector, in degrees measured clockwise from the positive x axis as Canvas.drawArc
     * and getAngle use them, with finalAngle equal to startAngle plus sweepAngle.
     */
    private static class FileSector {
        double startAngle, finalAngle;
        double sweepAngle;
        int color;
        String name;
        boolean isDirectory;
    }

    private SampleView myChart;
    private Context mCtx;
    private FileNode currentRoot;
    /**
     * Angle of the latest touch; NaN until the first touch. findNode reads it to decide which
     * inner sector a touched outer sector lies under.
     */
    private double touchAngle = Double.NaN;

    /**
     * Initial geometry; initializeCartesian overwrites the centre and the three radii before
     * SampleView copies them into its bounding rectangles. diffRect is how far the directory
     * marker arc sits outside the outer ring.
     */
    private float xOrigin = 400, yOrigin = 500, rootRadius = 50, firstRadius = 150, secondRadius = 250 , diffRect = 3;
    /**
     * Each radius is a whole multiple of a height divided by this value.
     */
    private float baseDivisor = 32;
    /**
     * Chooses the size label in onDraw: above 1 the raw size is shown with an ops unit, otherwise
     * it is shown in KB.
     */
    private int format;
    private boolean isPhone;

    private int fragmentWidth, fragmentHeight;

    private FileSector rootRing;
    /**
     * Rebuilt together by createRings. firstRing holds one sector per child of currentRoot in
     * child order, which findNode relies on when it walks firstRing alongside getChildren().
     */
    private ArrayList<FileSector> firstRing, secondRing;

    public PackageView(int app_format) {
        format = app_format;
    }

    public View getView(final JSONObject packageTree, Context context, int fragmentWidth, int fragmentHeight, boolean isPhone) {
        mCtx = context;
        this.isPhone = isPhone;
        this.fragmentWidth = fragmentWidth;
        this.fragmentHeight = fragmentHeight;

        // the current root node to display
        FileNode rootNode = TreeGenerator.createFileTree(packageTree, null);
        currentRoot = rootNode;

        createRings(currentRoot);
        // Must run after mCtx is set and before SampleView is built, because the view fixes its
        // rectangles from the radii in its constructor.
        initializeCartesian();
        myChart = new SampleView(context,format);
        
        myChart.setOnTouchListener(new View.OnTouchListener() {
            
            public boolean onTouch(View v, MotionEvent event) {
                // Both are measured from the chart centre in view coordinates, so every touch maps
                // to a distance that selects a band and an angle that selects a sector.
                double radius = getRadius(event.getX(), event.getY());
                double angle = getAngle(event.getX(), event.getY());
                touchAngle = angle;
                // Touches outside every sector, such as beyond the outer ring, change nothing.
                if(getSector(radius, angle) != null) {
                    currentRoot = findNode(currentRoot, getSector(radius, angle).name, radius);

                    // build new trees from this root node
                    createRings(currentRoot);
                    myChart.invalidate();
                }
                return false;
            }
        });
        
        return myChart;
    }

    /**
     * Resolves a touched sector to a node from the band its radius falls in. The central disc
     * moves to the parent, or stays put at the top of the tree. The inner band picks the child
     * with the sector's name, and the outer band picks a grandchild. If no name matches, the given
     * root is returned unchanged, so the redraw shows the same level.
     */
    public FileNode findNode(FileNode root, String name, double radius) {
        FileNode tmp = root;
        if(radius <= rootRadius) {
            if (tmp.getParent() != null) {
                tmp = tmp.getParent();
            }
            return tmp;
        }
            
        if(radius <= firstRadius) {
            for (FileNode f : tmp.getChildren()){
                if(f.getName().equals(name)){
                    tmp = f;
                    break;
                }
            }
            return tmp;
        }
            
        // Grandchild names can repeat under different children, so only a child whose firstRing
        // sector spans touchAngle is searched. With no grandchildren at all, the inner ring is
        // drawn out to the outer radius, so a touch in this band is matched against the children
        // themselves.
        if(radius <= secondRadius) {
            int i = 0;
            for (FileNode f : tmp.getChildren()){
                if(secondRing.isEmpty()&& f.getName().equals(name)){
                    tmp = f;
                    return tmp;
                }
                // Index i pairs each child with its first-ring sector; createRings adds exactly
                // one sector per child, in the same order.
                FileSector parent = firstRing.get(i++);
                if (parent.startAngle > touchAngle || parent.finalAngle < touchAngle) {
                    continue;
                }
                for (FileNode c : f.getChildren()) {
                    if(c.getName().equals(name)){
                        tmp = c;
                        return tmp;
                    }
                }
            }
        }
        
        return tmp;
    }

    /**
     * Sweeps are size shares of 360 degrees, and sectors are laid end to end starting at 0.
     * Example: a root of size 400 with children of 100 and 300 gives sectors 0-90 and 90-360. If
     * the first child holds files of 25 and 75, they get 22.5 and 67.5 degrees starting at 0.
     */
    public void createRings(FileNode rootNode) {
        rootRing = new FileSector();
        firstRing = new ArrayList<FileSector>();
        secondRing = new ArrayList<FileSector>();
        
        //roots
        rootRing.startAngle = 0; rootRing.finalAngle = 360; rootRing.sweepAngle = 360;
        rootRing.name = rootNode.getName();
        
        int[] colorsRing1 = new int[]{
                Color.parseColor("#417692"),
                Color.parseColor("#265e78")
        };
        int[] colorsRing2 = new int[]{
                Color.parseColor("#7aaecc"),
                Color.parseColor("#5f93b0")
        };
        rootRing.color = Color.parseColor("#00435c");
        rootRing.isDirectory = true;
        int counter = 0;
        
        //first ring
        if (rootNode.getChildren() != null) {
            for(int i = 0; i < rootNode.getChildren().size(); ++i){
                FileSector f = new FileSector();
                FileNode node = rootNode.getChildren().get(i);
                // Floating-point division: the child's fraction of the root size times 360.
                f.sweepAngle = (360.0 * node.getSize()) / rootNode.getSize();
                f.name = node.getName();
                // alternately select a color
                f.color = colorsRing1[i % 2];
                f.isDirectory = node.isDirectory();
                if(i == 0) {
                    f.startAngle = 0;
                    f.finalAngle = 0 + f.sweepAngle;
                } else {
                    f.startAngle = firstRing.get(i - 1).finalAngle;
                    f.finalAngle = f.startAngle + f.sweepAngle;
                }
                firstRing.add(f);

                // second ring
                if (node.getChildren() != null) {
                    for (int k = 0; k < node.getChildren().size(); ++k) {
                        FileSector fs2 = new FileSector();
                        FileNode node2 = node.getChildren().get(k);
                        // Scaled within the parent's sweep rather than the full circle, so a
                        // child's sectors exactly fill its wedge when its size is the sum of
                        // theirs.
                        fs2.sweepAngle = ((f.sweepAngle * node2.getSize()) / node.getSize());
                        fs2.name = node2.getName();
                        // alternately select a color
                        fs2.color = colorsRing2[k % 2];
                        fs2.isDirectory = node2.isDirectory();

                        // The first grandchild starts where its parent starts. Later ones follow
                        // the previous sector, which counter indexes across all parents; for k > 0
                        // that sector always belongs to the same parent.
                        if(k == 0) {
                            fs2.startAngle = f.startAngle;
                            fs2.finalAngle = fs2.startAngle + fs2.sweepAngle;
                        }
                        else {
                            fs2.startAngle = secondRing.get(counter - 1).finalAngle;
                            fs2.finalAngle = fs2.startAngle + fs2.sweepAngle;
                        }
                        secondRing.add(fs2);
                        ++counter;
                    }
                }
            }
        }
    }

    /**
     * Euclidean distance of a view point from the chart centre, compared against the three radii
     * to find the band.
     */
    public double getRadius(double x, double y) {
        double xDist = x - xOrigin;
        double yDist = y - yOrigin;
        return Math.sqrt(xDist * xDist + yDist * yDist);
    }

    /**
     * With y growing downward, atan2 gives angles clockwise from the positive x axis. Adding 360
     * and taking the remainder maps -90 (straight up) to 270, so results lie in [0, 360) like the
     * sector angles.
     */
    public double getAngle(double x, double y) {
        double xDist = x - xOrigin;
        double yDist = y - yOrigin;
        return (Math.toDegrees(Math.atan2(yDist, xDist)) + 360) % 360;
    }

    /**
     * Bounds are inclusive on both ends, so a touch exactly on a border picks the earlier sector.
     * In the outer band, an angle not covered by any grandchild falls back to the inner sector at
     * that angle, as happens under a child that has no children of its own.
     */
    public FileSector getSector(double r, double angle) {
        if(r <= rootRadius)
            return rootRing;
        if(r <= firstRadius){
            for (FileSector f : firstRing){
                if(f.startAngle <= angle && f.finalAngle >= angle){
                    return f;
                }
            }
            return null;
        }
        if(r <= secondRadius) {
            for (FileSector f : secondRing){
                if(f.startAngle <= angle && f.finalAngle >= angle){
                    return f;
                }
            }
            for (FileSector f : firstRing){
                if(f.startAngle <= angle && f.finalAngle >= angle){
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Converts polar to view coordinates with 0 degrees pointing up and angles growing clockwise,
     * which is why callers add 90 to sector angles. Example: a sector centred at 0 is passed 90,
     * giving x = origin + r and y = origin, the 3 o'clock point where drawArc places 0.
     */
    private void getPoint(double r,double a,Point p) {
        int x = (int)Math.round(xOrigin+Math.sin(a*Math.PI/180)*r);
        int y = (int)Math.round(yOrigin+(-Math.cos(a*Math.PI/180))*r);
        p.set(x,y);
    }

    /**
     * Example for the non-phone case with a fragment 640 high: yOrigin 300 and radii 100, 180 and
     * 260, so the outer ring spans y from 40 to 560.
     */
    public void initializeCartesian() {
        WindowManager wm = (WindowManager) mCtx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);
        int width = displaySize.x;
        int height = displaySize.y;
        if(!isPhone) {
            float length = fragmentHeight;
            xOrigin = (float) fragmentWidth / 2;
            yOrigin = 15 * length / baseDivisor;
            rootRadius = 5 * length / baseDivisor;
            firstRadius = 9 * length / baseDivisor;
            secondRadius = 13 * length / baseDivisor;
        } else {
            // Landscape view
            if(width > height) {
                // Phone landscape uses the full display height: the centre sits at one sixth of
                // it, with radii of 1, 3 and 5 thirty-seconds.
                xOrigin = ((float) width / 2);
                yOrigin = ((float) height / 6);
                rootRadius = ((float) 1 * height) / baseDivisor;
                firstRadius = ((float) 3 * height) / baseDivisor;
                secondRadius = ((float) 5 * height) / baseDivisor;
            } else { // Portrait view
                xOrigin = (float) fragmentWidth / 2;
                yOrigin = (float) fragmentHeight / 2;
                rootRadius = fragmentHeight * 5f / baseDivisor;
                firstRadius = fragmentHeight * 9f / baseDivisor;
                secondRadius = 14 * (float) fragmentHeight / baseDivisor;
            }
        }
    }

    /**
     * Owns the paints and bounding rectangles and renders the current rings; the rectangles are
     * computed once, in the constructor, from the radii.
     */
    private class SampleView extends View {
        private Paint p;
        private Path path;
        private Paint pen;
        private RectF root;
        private RectF smallRect;
        private RectF bigRect;
        private RectF bigORect;
        private Point startPoint,linePoint;
        private int format;

        public SampleView(Context context,int format) {
            super(context);
            setFocusable(true);

            this.format = format;
            this.p = new Paint();
            this.pen = new Paint();
            this.path = new Path();
            this.startPoint = new Point();
            this.linePoint = new Point();

            bigRect = new RectF(xOrigin-secondRadius,yOrigin-secondRadius,xOrigin+secondRadius,yOrigin+secondRadius);
            bigORect = new RectF(xOrigin-secondRadius-diffRect,yOrigin-secondRadius-diffRect,xOrigin+secondRadius+diffRect,yOrigin+secondRadius+diffRect);
            smallRect = new RectF(xOrigin-firstRadius,yOrigin-firstRadius,xOrigin+firstRadius,yOrigin+firstRadius);
            root = new RectF(xOrigin-rootRadius,yOrigin-rootRadius,xOrigin+rootRadius,yOrigin+rootRadius);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            p.setAntiAlias(true);
            p.setColor(0x00000000);
            p.setStyle(Paint.Style.FILL);
            p.setStrokeWidth(1);
            // Text size scales with view width, e.g. 15 px at width 500 and 30 px at 1000. The pen
            // is reset every frame because the end of this method changes the same paint.
            pen.setTextSize(15 * getWidth() / 500f);
            pen.setAntiAlias(true);
            pen.setColor(Util.COLOR_WHITE);
            pen.setTextAlign(Paint.Align.CENTER);

            canvas.drawOval(bigRect,p);
            //second Ring
            for(FileSector s : secondRing) {
                // Sectors under half a degree are skipped.
                if(s.sweepAngle < 0.5)
                    continue;
                p.setStyle(Paint.Style.FILL);
                p.setColor(s.color);
                canvas.drawArc(bigRect, (float) s.startAngle, (float) s.sweepAngle, true, p);
                p.setStyle(Paint.Style.STROKE);
                p.setColor(Util.COLOR_WHITE);
                canvas.drawArc(bigRect, (float) s.startAngle, (float) s.sweepAngle, true, p);

                // Directories get an extra wedge outline on a rectangle diffRect larger, which
                // leaves a second arc just outside the ring.
                if(s.isDirectory)
                    canvas.drawArc(bigORect, (float) s.startAngle, (float) s.sweepAngle, true, p);
            }

            p.setColor(0x00000000);
            canvas.drawOval(smallRect, p);

            //first Ring
            for(FileSector s : firstRing) {
                if(s.sweepAngle < 0.5)
                    continue;
                p.setStyle(Paint.Style.FILL);
                p.setColor(s.color);
                // Without grandchildren the inner ring is drawn out to the outer radius, matching
                // how getSector and findNode treat that case.
                if(!secondRing.isEmpty())
                    canvas.drawArc(smallRect, (float) s.startAngle, (float) s.sweepAngle, true, p);
                else
                    canvas.drawArc(bigRect, (float) s.startAngle, (float) s.sweepAngle, true, p);

                p.setStyle(Paint.Style.STROKE);
                p.setColor(Util.COLOR_WHITE);
                if(!secondRing.isEmpty())
                    canvas.drawArc(smallRect, (float) s.startAngle, (float) s.sweepAngle, true, p);
                else
                    canvas.drawArc(bigRect, (float) s.startAngle, (float) s.sweepAngle, true, p);
            }

            //root
            p.setStyle(Paint.Style.FILL);
            p.setColor(rootRing.color);
            canvas.drawOval(root, p);

            p.setStyle(Paint.Style.STROKE);
            p.setColor(Util.COLOR_WHITE);
            canvas.drawOval(root, p);
            
            // second ring labels
            for(FileSector s : secondRing) {
                // Only sectors wider than 10 degrees are labelled. The text runs along a radial
                // line through the sector's middle, from the inner to the outer radius of its
                // band.
                if (s.sweepAngle > 10) {
                    getPoint(firstRadius, ((s.startAngle + s.finalAngle) / 2 + 90) % 360, startPoint);
                    getPoint(secondRadius, ((s.startAngle + s.finalAngle) / 2 + 90) % 360, linePoint);
                    path.reset();
                    // On the left half (middle angle 90 to 270) the path runs inward so the text
                    // reads left to right instead of upside down.
                    if ((s.startAngle + s.finalAngle) / 2 >= 90 && (s.startAngle + s.finalAngle) / 2 <= 270) {
                        path.moveTo(linePoint.x, linePoint.y);
                        path.lineTo(startPoint.x, startPoint.y);
                    } else {
                        path.moveTo(startPoint.x, startPoint.y);
                        path.lineTo(linePoint.x, linePoint.y);
                    }
                    canvas.drawTextOnPath(s.name, path, 0, 0, pen);
                }
            }

            // first ring labels
            for(FileSector s : firstRing) {
                if(s.sweepAngle > 10) {
                    getPoint(rootRadius,((s.startAngle + s.finalAngle) / 2 + 90) % 360,startPoint);
                    if(!secondRing.isEmpty()) {
                        path.reset();
                        getPoint(firstRadius, ((s.startAngle + s.finalAngle) / 2 + 90) % 360, linePoint);
                        if ((s.startAngle + s.finalAngle) / 2 >= 90 && (s.startAngle + s.finalAngle) / 2 <= 270) {
                            path.moveTo(linePoint.x, linePoint.y);
                            path.lineTo(startPoint.x, startPoint.y);
                        } else {
                            path.moveTo(startPoint.x, startPoint.y);
                            path.lineTo(linePoint.x, linePoint.y);
                        }
                        canvas.drawTextOnPath(s.name, path, 0, 0, pen);
                    } else{
                        path.reset();
                        getPoint(secondRadius,((s.startAngle + s.finalAngle) / 2 + 90) % 360,linePoint);
                        if ((s.startAngle + s.finalAngle) / 2 >= 90 && (s.startAngle + s.finalAngle) / 2 <= 270) {
                            path.moveTo(linePoint.x, linePoint.y);
                            path.lineTo(startPoint.x, startPoint.y);
                        } else {
                            path.moveTo(startPoint.x, startPoint.y);
                            path.lineTo(linePoint.x, linePoint.y);
                        }
                        canvas.drawTextOnPath(s.name, path, 0, 0, pen);
                    }
                }
            }

            // root label
            canvas.drawText(rootRing.name, xOrigin, yOrigin, pen);
            pen.setColor(Color.BLACK);
            pen.setTextSize(17 * getWidth() / 500f);
            pen.clearShadowLayer();
            pen.setTextAlign(Paint.Align.LEFT);
            String path = currentRoot.getPath();
            canvas.drawText("Current path: " + path, 10, yOrigin + secondRadius + 26 * getWidth() / 500f, pen);
            float x = 10;
            float y = yOrigin + 21 * getWidth() / 500f + secondRadius + 26 * getWidth() / 500f;
            // Integer division truncates, so a size of 1500 shows as 1 KB.
            if(this.format > 1) {
                canvas.drawText(("Size: " + currentRoot.getSize()) + " ops", x, y, pen);
            } else {
                canvas.drawText(("Size: " + (currentRoot.getSize() / 1024)) + " KB", x, y, pen);
            }
        }

    }
}
