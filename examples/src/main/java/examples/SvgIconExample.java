package examples;

import com.tallarix.common.lnf.util.ISizableIcon;
import com.tallarix.common.lnf.util.IconCreationException;
import com.tallarix.common.lnf.util.IconFactory;
import com.tallarix.svg.SVGService;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.Icon;

/**
 * 009_svg: activates the SVG service as the declarative services runtime would, asks the
 * icon factory for an icon of an image file and paints it at 16 and 64 pixels into PNG files.
 * <p>
 * Arguments: the image file, the folder for the PNG files.
 */
public class SvgIconExample {

	private static final int[] SIZES = { 16, 64 };

	public static void main(String[] args) throws IOException {
		File file = new File(args[0]);
		File outDir = new File(args[1]);
		String name = file.getName();
		String ext = name.substring(name.lastIndexOf('.') + 1);

		SVGService service = new SVGService();
		service.activate();
		try {
			Icon icon = IconFactory.getDefault().createIcon(ext, file.toURI().toURL());
			outDir.mkdirs();
			for (int size : SIZES) {
				BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = image.createGraphics();
				((ISizableIcon) icon).paintIcon(g, 0, 0, size, size);
				g.dispose();
				File png = new File(outDir, name.substring(0, name.length() - ext.length() - 1) + "-" + size + ".png");
				ImageIO.write(image, "png", png);
				System.out.println("painted " + icon.getIconWidth() + "x" + icon.getIconHeight() + " into " + png);
			}
		}
		catch (IconCreationException e) {
			System.out.println("refused " + file + ": " + e.getMessage());
		}
		finally {
			service.deactivate();
		}
	}
}
