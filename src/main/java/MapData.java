/**
 * Static layout data: the menu item positions and the level nodes of the map.
 */
public class MapData {
    /**
     * Three values per menu item: text x (centre), text y and cursor x. Row 0 runs down the screen
     * between the title band and the bottom band; row 1 stands over the map.
     */
    public static final short[][] menuPositions = {
        {88, 36, 14, 88, 55, 14, 88, 74, 14, 88, 93, 14,
         88, 112, 14, 88, 131, 14, 88, 150, 14, 88, 169, 14},
        {88, 90, 14, 88, 120, 14}
    };

    /**
     * x, y of each of the 20 levels, five seas of four: x in map image px, y in screen px.
     */
    public static final short[] pathPoints = {
        30, 150, 60, 110, 95, 140, 125, 95,
        165, 60, 200, 100, 235, 70, 265, 120,
        300, 160, 335, 130, 370, 160, 400, 110,
        440, 70, 475, 40, 510, 75, 545, 50,
        585, 100, 615, 140, 645, 110, 675, 150
    };
}
