public final class GameScreen implements Updatable {
	public boolean smallScreen = false;
	public boolean lowDetail = false;

	public int cellSize = smallScreen ? 576 : 768;
	public int cacheSize = smallScreen ? 11520 : 15360;

	public int cameraX;
	public int cameraY;
	private Player player;
	private short pcollData;
	private int[][] pcollTable;
	private int hitCell[] = new int[2];
	private int flagMask = 21;
	private TileMap world;

	// Returns the sprite's layer bit combined with a bit for the kind of tile it touches
	private int getW1Col(Sprite p) {
		int flagMask = 1 << p.layer;
		int col_left, col_up, col_right, col_down;
		// slope tiles under the feet
		col_left = (p.posX + p.frame.left(0)) / world.gridWidth;
		col_up = (p.posY + p.frame.bottom(0)) / world.gridHeight;
		col_right = (p.posX + p.frame.right(0)) / world.gridWidth;
		for (int cx = col_left; cx <= col_right; ++cx) {
			if (Draw.contains(cx, col_up, 0, 0, world.gridCountH, world.gridCountV))
				switch (world.getCellTile(cx, col_up)) {
				case 3:
				case 5:
				case 6:
					if (2 == world.getCellKind(cx, col_up))
						return flagMask | (1 << (p.rotation == 2 ? 23 : 22));
					return flagMask | (1 << (p.rotation == 2 ? 22 : 23));
				}
		}
		// tiles at head height
		col_left = (p.posX + p.frame.left(0)) / world.gridWidth;
		col_up = (p.posY - ((smallScreen) ? 30 : 41)) / world.gridHeight;
		col_right = (p.posX + p.frame.right(0)) / world.gridWidth;
		for (int cx = col_left; cx <= col_right; ++cx) {
			if (Draw.contains(cx, col_up, 0, 0, world.gridCountH, world.gridCountV))
				switch (world.getCellTile(cx, col_up)) {
				case 9:
					hitCell[0] = cx;
					hitCell[1] = col_up;
					return flagMask | (1 << (2 == world.getCellKind(cx, col_up) ? 26 : 25));
				case 13:
					hitCell[0] = cx;
					hitCell[1] = col_up;
					return flagMask | (1 << 26);
				}
		}
		// tiles along the sprite's left column, top to bottom
		col_left = (p.posX + p.frame.left(0)) / world.gridWidth;
		col_down = p.posY / world.gridHeight;
		col_up = (p.posY + p.frame.top(0)) / world.gridHeight;
		for (int cy = col_up; cy <= col_down; ++cy) {
			if (Draw.contains(col_left, cy, 0, 0, world.gridCountH, world.gridCountV))
				switch (world.getCellTile(col_left, cy)) {
				case 11:
					hitCell[0] = col_left;
					hitCell[1] = cy;
					return flagMask | (1 << 27);
				}
		}
		return flagMask | 2097152;
	}

	private void moveColCheck(Sprite p) {
		p.children = new Sprite[0];
		p.children = world.layerSprites[5];
		for (int i = p.children.length - 1; i >= 0; i--) {
			Sprite other = p.children[i];
			if (other.rect[0] <= 0 || !Draw.testBits(other.frame.attributes[0], 65536) || world.isOutsideView(other)
					|| !other.visible) {
				p.children = Sprite.resizeArray(p.children, i, -1);
			}
		}
		if (!lowDetail)
			sort(p.children, 0, p.children.length - 1);
	}

	private void updateAnimation(Sprite ene) {
		boolean v = false;
		int v_a, v_b, v_c, v_d;
		for (int i = 0; i < ene.children.length; ++i) {
			Sprite contact = ene.children[i];
			int top = (smallScreen) ? 33 : 25;

			if ((ene.posX < contact.posX && ene.posY >= contact.posY)
					|| (ene.posX <= contact.posX && ene.posY > contact.posY)) {
				v_a = (contact.posY + contact.frame.top(0) - (ene.posY - top));
				v_b = (contact.posX + contact.frame.left(0) - (ene.posX + 0));
				v_c = (contact.posY + contact.frame.top(0) + contact.frame.height(0) - (ene.posY - top));
				v_d = (contact.posX + contact.frame.left(0) + contact.frame.width(0) - (ene.posX + 0));
			} else if ((ene.posX < contact.posX && ene.posY <= contact.posY)
					|| (ene.posX <= contact.posX && ene.posY < contact.posY)) {
				v_a = (contact.posY + contact.frame.top(0) - (ene.posY - 25));
				v_b = (contact.posX + contact.frame.left(0) + contact.frame.width(0) - (ene.posX + 0));
				v_c = (contact.posY + contact.frame.top(0) + contact.frame.height(0) - (ene.posY - top));
				v_d = (contact.posX + contact.frame.left(0) - (ene.posX + 0));
			} else if ((ene.posX >= contact.posX && ene.posY < contact.posY)
					|| (ene.posX > contact.posX && ene.posY <= contact.posY)) {
				v_a = (contact.posY + contact.frame.top(0) + contact.frame.height(0) - (ene.posY - top));
				v_b = (contact.posX + contact.frame.left(0) + contact.frame.width(0) - (ene.posX + 0));
				v_c = (contact.posY + contact.frame.top(0) - (ene.posY - top));
				v_d = (contact.posX + contact.frame.left(0) - (ene.posX + 0));
			} else {
				v_a = (contact.posY + contact.frame.top(0) + contact.frame.height(0) - (ene.posY - top));
				v_b = (contact.posX + contact.frame.left(0) - (ene.posX + 0));
				v_c = (contact.posY + contact.frame.top(0) - (ene.posY - top));
				v_d = (contact.posX + contact.frame.left(0) + contact.frame.width(0) - (ene.posX + 0));
			}
			if (v_a == 0 && v_b == 0) {
				v_a = 1;
				v_b = 1;
			}
			if (v_c == 0 && v_d == 0) {
				v_c = 1;
				v_d = 1;
			}
			int as = FixedMath.atan2(v_a, v_b);
			int ae = FixedMath.atan2(v_c, v_d);
			for (int a = 0; a < pcollTable.length; ++a) {
				if ((pcollTable[a][0] == 0) ? (((as > 46080) && (as <= 68864)) && (ae > -23040 && ae < 0))
						: ((as <= (pcollTable[a][1] << 8)) && (ae > (pcollTable[a][2] << 8)))) {
					v = true;
				}
				if (v) {
					v = false;
					for (int b = 3; b < pcollTable[a].length; b += 3) {
						if (flagMask == pcollTable[a][b + 0]
								&& Draw.testBits(pcollTable[a][b + 2], 1 << ene.rotation)) {
							pcollData = (short) pcollTable[a][0];
							v = true;
							applyStateTable(pcollTable[a][b + 1]);
							break;
						}
					}

					if (v)
						break;
				}
			}

			if (v) {
				break;
			}
		}
		if (!v) {
			pcollData = ene.rotation;
			if (ene.layer == 1) {
				if (Draw.testBits(flagMask, 1 << 22)) {
					applyStateTable(31);
					pcollData = (ene.rotation == 2) ? (short) 1 : 7;
				} else if (Draw.testBits(flagMask, 1 << 23)) {
					applyStateTable(39);
					pcollData = (ene.rotation == 2) ? (short) 3 : 5;
				} else {
					applyStateTable(5);
				}
			} else if (ene.layer == 2) {
				if (Draw.testBits(flagMask, 1 << 22)) {
					applyStateTable(8);
					pcollData = (ene.rotation == 2) ? (short) 1 : 7;
				} else if (Draw.testBits(flagMask, 1 << 23)) {
					applyStateTable(10);
					pcollData = (ene.rotation == 2) ? (short) 3 : 5;
				} else {
					applyStateTable(6);
				}
			} else if (ene.layer == 3) {
				applyStateTable(41);
			} else if (ene.layer == 4) {
				applyStateTable(49);
			} else if (ene.layer == 12) {
				applyStateTable(22);
				pcollData = (ene.rotation == 2) ? (short) 6 : 2;
			}
		} else {
			if (ene.layer == 5) {
				pcollData = ene.rotation;
			} else if (ene.layer == 3) {
				applyStateTable(41);
			}
		}
	}

	private int distcheck(Sprite target) {
		return Math.abs(target.posX - player.posX + (target.posY - player.posY));
	}

	private void sort(Sprite[] array, int i, int j) {
		if (i >= j)
			return;
		Sprite sprite = array[i];
		int lo = i;
		int hi = j + 1;
		while (true) {
			if (lo + 1 < array.length) {
				++lo;
				if (distcheck(array[lo]) < distcheck(sprite))
					continue;
			}
			while (hi - 1 > -1) {
				--hi;
				if (distcheck(array[hi]) <= distcheck(sprite))
					break;
			}
			if (lo < hi)
				swap(array, lo, hi);
			else {
				array[i] = array[hi];
				array[hi] = sprite;
				sort(array, i, hi - 1);
				sort(array, hi + 1, j);
				return;
			}
		}
	}

	private static void swap(Sprite array[], int i, int j) {
		Sprite sprite = array[i];
		array[i] = array[j];
		array[j] = sprite;
	}
}
