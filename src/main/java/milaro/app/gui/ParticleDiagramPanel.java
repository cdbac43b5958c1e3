package milaro.app.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import milaro.exp.Experiment;
import milaro.exp.ParticleClass;

/**
 * This panel shows a graph of the changing particle count. It also
 * indicates the index position of the model data (from its model) by
 * drawing a vertical line with specific particle counts. 
 */
public class ParticleDiagramPanel extends DataPanel
{
	public String getDateTime()
	{
		if (model.getParticleData().size() <= index)
			return "--";
		if (index < 0)
			return "--";
		return model.getParticleData().get(index).dateTime;
	}
	
	/** 
	 * Paints a graph of the changing particle count. It also draws one
	 * vertical line, indicating the particle count at a certain time
	 * (index).  
	 */
	public void paint(Graphics g)
	{
		// Nothing is drawn while index is negative or there are no samples, so the legend code
		// below can assume at least one sample exists.
		super.paint(g);
		if (index < 0)
			return;
		if (model.getParticleData().size() <= 0)
			return;
		Graphics2D g2 = init2(g);
		int count = model.getParticleData().size();
		// Pixels per particle, chosen so that the largest total count fills the panel height.
		float yratio = 
			getHeight() / model.getMaxTotalParticleCount();
		// Each sample takes one pixel column, so x is both the sample index and the screen x.
		for (int x = 0; x < count; x++)
		{
			int[] counts = model.getParticleData().get(x).counts;
			Color[] colors = new Color[counts.length];
			Experiment exp = model.getExperiment();
			// Colors follow the iteration order of getParticleClasses().values(), which must match
			// the order of counts; more classes than counts would overrun the colors array.
			int c = 0;
			for (ParticleClass pc : exp.getParticleClasses().values())
				colors[c++] = pc.getColor();
			// Counts stack upward from the bottom edge, each segment starting where the previous
			// one ended.
			int y = getHeight();
			for (int j = 0; j < counts.length; j++)
			{
				g.setColor(colors[j]);
				int h = Math.round(counts[j] * yratio);
				g.drawLine(x, y, x, y-h);
				y -= h;
			}
		}
		Color fgTransparent = 
			new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 128);
		g2.setColor(fgTransparent);
		// index doubles as the pixel column of the selected sample, matching the x used for the
		// bars.
		g2.drawLine(index, 0, index, getHeight());
		int nameWidth = 120;
		String colonString = ":";
		int colonWidth = stringWidth(g2,colonString);
		int circleSize = lineAscent(g2);
		int countWidth = 50;
		String particlesString = " particles(s)";
		int particlesWidth = stringWidth(g2,particlesString);
		int offset1 = 3;
		int offset2 = 2;
		int offset3 = 2;
		int totalWidth = offset1+nameWidth+offset2+circleSize+offset3+countWidth+particlesWidth;
		int x = offset1;
		int height = lineHeight(g2);
		int yOffset = yOffsetFill(g2);
		int y = height;
		int pcCount = model.getExperiment().getParticleClassesCount();
		// background first as rectangle
		Color bgTransparent =
			new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 128);
		g2.setColor(bgTransparent);
		// One line per particle class plus one for the total, hence pcCount+1 lines.
		g2.fillRoundRect(x, y-yOffset, totalWidth, height*(pcCount+1),3,3);
		// one legend line per particle class, then the total
		g2.setColor(fg);
		// The extra pass with i == pcCount draws the "Total" line, whose dot uses the background
		// color.
		for (int i=0; i<=pcCount; i++)
		{
			String name = (i<pcCount) ? model.getExperiment().getParticleClass(i).getName() : "Total";
			Color color = (i<pcCount) ? model.getExperiment().getParticleClass(i).getColor() : bg;
			// Falls back to the first sample when index is past the end of the data.
			int particleCount = (i<pcCount) ? getParticleData(index).counts[i] : getParticleData(index).totalCount;
			x += nameWidth;
			name = truncateToWidth(g2,name,nameWidth);
			rightAdjust(g2,name,x,y);
			x += offset2;
			g2.setColor(color);
			// The fill is one pixel larger than the outline drawn over it, so no background gap
			// shows at the edge.
			g2.fillOval(x, y-yOffset+2, circleSize+1, circleSize+1);
			g2.setColor(fg);
			g2.drawOval(x, y-yOffset+2, circleSize, circleSize);
			x += circleSize + offset3;
			g2.drawString(colonString, x, y);
			// The count ends at the right edge of a countWidth box after the colon, and the suffix
			// starts at that same x.
			x += colonWidth + countWidth;
			rightAdjust(g2,Integer.toString(particleCount),x,y);
			g2.drawString(particlesString, x, y);
			x = offset1;
			y += height;
		}		
	}
	
	/**
	 * Any index at or past the end yields sample 0, and an empty list throws, so callers must
	 * first check that data exists.
	 */
	ViewDataModel.ParticleData getParticleData(int index)
	{
		return (index < model.getParticleData().size()) ?
			model.getParticleData().get(index) : 
			model.getParticleData().get(0);
	}
}
