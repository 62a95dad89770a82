/*
 * Saves and restores game state in the device record store, and builds a game from a level data
 * file. dispatchAction is the entry point: it copies the cursor mode, sets the loading flags,
 * routes to saveGame, loadSave, loadDataFile or game start, and then clears the flags. saveGame
 * and loadSave share one byte layout across four records per slot, so their field orders must stay
 * in step. loadDataFile reads a token-driven level stream into Board, ShapeDrawer and Map state.
 * pulse updates the loading screen between the longer steps.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Every member is static. game must be set before any action runs, because pulse draws through it.
 */
final class SaveManager implements ConstantsTable {
	/**
	 * Holds 8 entries, one per side. It is saved and loaded as ints in record 1 and set to 50 for
	 * every side when a level starts fresh.
	 */
	public static final int[] sideReserves;
	public static final byte MODE_AUTOSAVE = 4;
	static final String SAVE_PREFIX = "save";
	static final String OPTION_STORE = "option";
	public static final byte MODE_START_GAME = 3;
	public static final byte MODE_LOAD_DATA = 2;
	public static final byte MODE_LOAD = 1;
	public static final byte MODE_SAVE = 0;
	/**
	 * Per-side count of unit types and buildings granted by the level file, apart from the listed
	 * exceptions. It is saved as shorts in record 1.
	 */
	public static final short[] researchCounts;
	static Game game;
	/**
	 * Copy of Board.cursorMode taken by dispatchAction before any action runs. saveGame writes it
	 * to the header and puts it back, and loadDataFile restores it.
	 */
	private static byte savedCursorMode;
	/**
	 * Appended to SAVE_PREFIX to name the slot's record store. saveGame also uses it to pick
	 * options record slot + 1.
	 */
	static byte slot;

	static {
		sideReserves = new int[8];
		researchCounts = new short[8];
	}

	/**
	 * Packs grid column by column, so index col * rows + row holds grid[row][col]; in a 3-row
	 * grid, grid[1][2] lands at 7. data must hold at least rows * cols bytes, and every row is
	 * taken to be as long as row 0.
	 */
	private static void flattenGrid(final byte[][] grid, final byte[] data) {
		final byte[] flat = new byte[grid.length * grid[0].length];
		for (int col = 0; col < grid[0].length; ++col) {
			for (int row = 0; row < grid.length; ++row) {
				flat[col * grid.length + row] = grid[row][col];
			}
		}
		System.arraycopy(flat, 0, data, 0, flat.length);
	}

	/**
	 * Uses the same column-major order as flattenGrid. The grid's shape is not written, so the
	 * reader must already hold an array of the same dimensions.
	 */
	private static void writeGrid(final byte[][] grid, final DataOutputStream output) throws Exception {
		for (int col = 0; col < grid[0].length; ++col) {
			for (int row = 0; row < grid.length; ++row) {
				output.writeByte(grid[row][col]);
			}
		}
	}

	/**
	 * Writes each int as four big-endian bytes. No length is stored, so readInts needs an array of
	 * the same length to stay aligned.
	 */
	private static void writeInts(final int[] values, final DataOutputStream output) throws Exception {
		for (int i = 0; i < values.length; ++i) {
			output.writeInt(values[i]);
		}
	}

	/**
	 * Same as writeInts but with two bytes per value, read back by readShorts.
	 */
	private static void writeShorts(final short[] values, final DataOutputStream output) throws Exception {
		for (int i = 0; i < values.length; ++i) {
			output.writeShort(values[i]);
		}
	}

	/**
	 * The array length alone decides how many ints are consumed from the stream.
	 */
	private static void readInts(final DataInputStream input, final int[] values) throws Exception {
		for (int i = 0; i < values.length; ++i) {
			values[i] = input.readInt();
		}
	}

	private static void readShorts(final DataInputStream input, final short[] values) throws Exception {
		for (int i = 0; i < values.length; ++i) {
			values[i] = input.readShort();
		}
	}

	private static void readGrid(final DataInputStream input, final byte[][] grid) throws Exception {
		for (int col = 0; col < grid[0].length; ++col) {
			for (int row = 0; row < grid.length; ++row) {
				grid[row][col] = input.readByte();
			}
		}
	}

	/**
	 * Inverse of flattenGrid: it reads data in order and fills grid column by column.
	 */
	private static void unflattenGrid(final byte[] data, final byte[][] grid) {
		int index = 0;
		for (int col = 0; col < grid[0].length; ++col) {
			for (int row = 0; row < grid.length; ++row) {
				grid[row][col] = data[index++];
			}
		}
	}

	/**
	 * Builds a 16-bit value with the low byte first. A negative low byte is first moved into
	 * 0..255, so low -1 and high 1 give 255 | 256 = 511. high is not masked, so a negative high
	 * byte makes the result negative; high -1 with low 0 gives -256.
	 */
	static int joinBytes(final byte low, final byte high) {
		if (low < 0) {
			return (low + 256) | high << 8;
		}
		return low | high << 8;
	}

	/**
	 * Called between the load and save steps so the loading screen is redrawn during long work.
	 */
	static void pulse() {
		++Game.frameCounter;
		game.drawLoadingScreen();
	}

	/**
	 * Adds side ids 0 to sideCount - 1 to activeSides with playerSide at the front. If playerSide
	 * is not below sideCount, it is inserted first and the last id is dropped, so the net number
	 * added is still sideCount; with sideCount 3 and playerSide 5 the result is 5, 0, 1. It adds
	 * to whatever the list already holds.
	 */
	public static void rebuildActiveSides() {
		boolean found = false;
		for (byte side = 0; side < Board.sideCount; ++side) {
			if (side == Board.playerSide) {
				found = true;
				Board.activeSides.insertElementAt(new Byte(side), 0);
			}
			else {
				Board.activeSides.addElement(new Byte(side));
			}
		}
		if (!found) {
			Board.activeSides.insertElementAt(new Byte(Board.playerSide), 0);
			Board.activeSides.removeElementAt(Board.activeSides.size() - 1);
		}
	}

	/**
	 * Linear search using equals; returns -1 when no name matches.
	 */
	public static byte indexOfSide(final Object object) {
		for (byte b = 0; b < Board.sideNames.length; ++b) {
			if (Board.sideNames[b].equals(object)) {
				return b;
			}
		}
		return -1;
	}

	/**
	 * Selects the first city and first unit of the target side. A first unit with status 1 gives
	 * cursor mode 1, and any other status gives cursor mode 2. With no units, the selection is
	 * cleared and the cursor mode is set to 0.
	 */
	private static void refreshSelection() {
		final Vector cities = (Vector)Board.citiesBySide.get(Board.playerKey);
		if (cities != null && cities.size() > 0) {
			// selectedCityId keeps its old value when the player has no cities.
			Board.selectedCityId = (short)cities.firstElement();
		}
		final Vector units = (Vector)Board.unitsBySide.get(Board.playerKey);
		if (units != null && units.size() > 0) {
			Board.focusId = (short)units.firstElement();
			final Entity entity = Board.unitAt(Board.focusId);
			// If unitAt finds nothing, cursorMode keeps its current value.
			if (entity != null) {
				if (entity.status == 1) {
					Board.cursorMode = 1;
				}
				else {
					Board.cursorMode = 2;
				}
			}
		}
		else {
			Board.cursorMode = 0;
			Board.selectNextCity(true);
		}
	}

	/**
	 * Restores a slot written by saveGame, reading record 1 (header and per-side tables), then
	 * record 3 (cities), record 2 (cellFlags) and record 4 (units). The city loop ends only
	 * through EOFException, so the cellFlags and unit steps run inside that handler. The finally
	 * block closes the store, refreshes the selection and resumes the board even when a read
	 * fails.
	 */
	private static void loadSave() throws Exception {
		RecordStore store = null;
		try {
			// createIfNecessary is false, so a missing slot throws here; store stays null and the
			// finally block still runs the selection refresh.
			store = RecordStore.openRecordStore(new StringBuffer().append(SaveManager.SAVE_PREFIX).append(SaveManager.slot).toString(), false);
			pulse();
			Board.clearBoardState();
			ByteArrayInputStream byteStream = new ByteArrayInputStream(store.getRecord(1));
			DataInputStream input = new DataInputStream(byteStream);
			// The first byte is the level id that saveGame took from Board.loadedLevel; the board
			// is set up for it before the rest of the header overwrites Board fields.
			Board.loadLevel(input.readByte());
			Board.setUpBoard(true);
			Board.levelIndex = input.readByte();
			Board.cursorMode = input.readByte();
			Settings.difficulty = input.readByte();
			Board.sideCount = input.readByte();
			// The stored byte is an index into sideNames.
			Board.playerKey = Board.sideNames[input.readByte()];
			// Reads exactly sideCount ids in saved order, matching the write loop in saveGame.
			for (int i = 0; i < Board.sideCount; ++i) {
				Board.activeSides.addElement(new Byte(input.readByte()));
			}
			Board.resetGame();
			Board.neutralSide = input.readByte();
			Board.viewX = input.readShort();
			Board.viewY = input.readShort();
			Board.turnCounter = input.readShort();
			Board.rebuildTurnLabel();
			readInts(input, Board.unitScores);
			readInts(input, ShapeDrawer.fundsBySide);
			readInts(input, Board.unitHalfScores);
			readInts(input, SaveManager.sideReserves);
			// These three arrays are filled to their current lengths, so they must be the same
			// size as when the slot was saved.
			input.read(ShapeDrawer.unitTypeOwners);
			input.read(ShapeDrawer.buildingOwners);
			input.read(Map.sideKinds);
			readShorts(input, SaveManager.researchCounts);
			readShorts(input, ShapeDrawer.researchKinds);
			readShorts(input, Board.researchTargets);
			readShorts(input, Board.researchPoints);
			// Read column by column to match the order of saveGame's loop.
			for (int col = 0; col < Map.sideStats[0].length; ++col) {
				for (int row = 0; row < Map.sideStats.length; ++row) {
					Map.sideStats[row][col] = input.readShort();
				}
			}
			readGrid(input, ShapeDrawer.bannedBuildings);
			readGrid(input, ShapeDrawer.bannedUnitTypes);
			for (byte side = 0; side < Board.sideCount; ++side) {
				// Column 16 of Map.sideStats is rebuilt from activeSides instead of trusting the
				// stored value.
				final byte sideId = ((Byte)Board.activeSides.elementAt(side)).byteValue();
				Map.sideStats[sideId][16] = (short)Map.cityFrame(sideId);
			}
			// A level index above 0 reloads the goal and defeat conditions from the level file. With
			// append true, none of the state restored above is reset.
			if (Board.levelIndex > 0) {
				loadDataFile(true);
			}
			pulse();
			input.close();
			byteStream.close();
			input = null;
			byteStream = null;
			System.gc();
			// Record 3 holds city blocks back to back with no count, so the loop stops only when a
			// read runs past the end.
			byteStream = new ByteArrayInputStream(store.getRecord(3));
			input = new DataInputStream(byteStream);
			try {
				while (true) {
					// Each block starts with a name length byte, followed by that many encoded
					// name bytes.
					final byte[] name = new byte[input.readByte()];
					for (int i = 0; i < name.length; ++i) {
						name[i] = input.readByte();
					}
					// Reverses the encoding that was applied to the name bytes before they were
					// stored.
					DataUtil.applyEncoding(name, -1);
					final short cityId = input.readShort();
					// Java evaluates the arguments left to right, so they take side, x, y and size
					// in the order saveGame wrote them after the id.
					final City city = new City(input.readByte(), input.readShort(), input.readShort(), input.readShort(), name);
					city.seenBy = input.readByte();
					city.productionType = input.readByte();
					city.productionOrder = input.readByte();
					city.unitWork = input.readShort();
					city.landmass = input.readShort();
					city.siteX = input.readByte();
					city.siteY = input.readByte();
					city.siteWork = input.readByte();
					readGrid(input, city.grid);
					// addCity recounts buildingCounts and yields from the grid; the stored ones are kept
					Board.addCity(city, cityId);
					input.read(city.buildingCounts);
					readShorts(input, city.yields);
				}
			}
			catch (EOFException e) {
				pulse();
				// Record 2 is unflattened straight into cellFlags, which must already have the
				// dimensions it had when saved.
				unflattenGrid(store.getRecord(2), Board.cellFlags);
				Board.drawMinimap();
				pulse();
				input.close();
				byteStream.close();
				input = null;
				byteStream = null;
				System.gc();
				// Record 4 is read the same way, one unit block at a time, until the end of the
				// stream.
				byteStream = new ByteArrayInputStream(store.getRecord(4));
				input = new DataInputStream(byteStream);
				try {
					while (true) {
						final short unitId = input.readShort();
						// Arguments follow the id in saveGame's order: side, x, y, type, status,
						// homeId.
						final Entity entity = new Entity(input.readByte(), input.readShort(), input.readShort(), input.readByte(), input.readByte(), input.readShort());
						entity.seenBy = input.readByte();
						entity.targetX = input.readShort();
						entity.targetY = input.readShort();
						entity.carrierId = input.readShort();
						entity.moves = input.readByte();
						entity.workLeft = input.readByte();
						entity.experience = input.readShort();
						entity.landmass = input.readByte();
						entity.strength = input.readByte();
						// The saved id is passed through. saveGame writes carriers ahead of the
						// other units of their side, so carriers are placed first within each
						// side.
						Board.placeUnit(entity, unitId);
					}
				}
				catch (EOFException e2) {
					pulse();
				}
			}
		}
		finally {
			if (store != null) {
				store.closeRecordStore();
			}
			// Runs on success and on failure, after the store is closed.
			refreshSelection();
			Board.resumeAfterPopup(true);
		}
	}

	/**
	 * Reads the level file /dat/m for Board.levelIndex as a token stream, in which negative bytes
	 * mark optional sections and -12 ends a list. With append true, as called from loadSave, it
	 * still calls Board.loadLevel and reads the header and condition lists, then returns. With
	 * append false it resets the board unless the file continues the current one, then reads each
	 * active side's cities, units, bans, grants and revealed areas. Any exception ends the reading
	 * quietly.
	 */
	private static void loadDataFile(final boolean append) {
		boolean continuesBoard = false;
		boolean skipOrdersPopup = false;
		DataInputStream stream = null;
		try {
			stream = DataUtil.openDataStream("/dat/m", Board.levelIndex);
			Board.loadLevel(stream.readByte());
			byte token = stream.readByte();
			// Header tokens are optional but must come in this order: -15 continues the current
			// board, -26 skips the orders dialog, -28 sets conditionMode and -27 sets a start
			// turn. The first byte that is none of these is the side count.
			if (token == -15) {
				continuesBoard = true;
				token = stream.readByte();
			}
			if (token == -26) {
				skipOrdersPopup = true;
				token = stream.readByte();
			}
			if (token == -28) {
				Board.conditionMode = stream.readByte();
				token = stream.readByte();
			}
			short startTurn = -1;
			if (token == -27) {
				// Low byte first: bytes 44 then 1 give turn 300.
				startTurn = (short)joinBytes(stream.readByte(), stream.readByte());
				token = stream.readByte();
			}
			final byte sideCount = token;
			// A continuing board keeps its sides and units and drops only the old conditions. A
			// fresh load clears the board and rebuilds activeSides from the file's side count.
			if (continuesBoard) {
				Board.goalConditions.clear();
				Board.defeatConditions.clear();
			}
			else if (!append) {
				Board.clearBoardState();
				Board.sideCount = sideCount;
				Board.resetGame();
				rebuildActiveSides();
			}
			// Skipped on append, so the turn that loadSave restored stands.
			if (startTurn != -1 && !append) {
				Board.turnCounter = startTurn;
				Board.rebuildTurnLabel();
			}
			token = stream.readByte();
			if (token == -14) {
				Board.failedSide = stream.readByte();
				token = stream.readByte();
			}
			// -6 opens the goal list. Each key decides how many bytes follow, and its value
			// replaces any earlier one under that key. Keys 2, 5 and 11 take one 16-bit Integer; 1
			// and 4 take a byte and a 16-bit value as "a;b"; 0, 6 and 7 take one byte; 3 and 8
			// take two 16-bit values as "a;b". Any other key reads no value bytes.
			if (token == -6) {
				byte key = stream.readByte();
				while (key != -12) {
					Object condition = null;
					switch (key) {
						case 2:
						case 5:
						case 11: {
							condition = new Integer(joinBytes(stream.readByte(), stream.readByte()));
							break;
						}
						case 1:
						case 4: {
							// For bytes 3, 44 and 1 this stores "3;300".
							condition = new StringBuffer().append(stream.readByte()).append(";").append(joinBytes(stream.readByte(), stream.readByte())).toString();
							break;
						}
						case 0:
						case 6:
						case 7: {
							condition = new Integer(stream.readByte());
							break;
						}
						case 8: {
							condition = new StringBuffer().append(joinBytes(stream.readByte(), stream.readByte())).append(";").append(joinBytes(stream.readByte(), stream.readByte())).toString();
							break;
						}
						case 3: {
							condition = new StringBuffer().append(joinBytes(stream.readByte(), stream.readByte())).append(";").append(joinBytes(stream.readByte(), stream.readByte())).toString();
							break;
						}
					}
					Board.goalConditions.put(new Integer(key), condition);
					key = stream.readByte();
				}
				token = stream.readByte();
			}
			// -24 opens the defeat list in the same form: key 0 takes two 16-bit values as "a;b",
			// key 1 takes one Byte and key 2 takes one 16-bit Integer.
			if (token == -24) {
				byte key = stream.readByte();
				while (key != -12) {
					Object condition = null;
					switch (key) {
						case 0: {
							condition = new StringBuffer().append(joinBytes(stream.readByte(), stream.readByte())).append(";").append(joinBytes(stream.readByte(), stream.readByte())).toString();
							break;
						}
						case 1: {
							condition = new Byte(stream.readByte());
							break;
						}
						case 2: {
							condition = new Integer(joinBytes(stream.readByte(), stream.readByte()));
							break;
						}
					}
					Board.defeatConditions.put(new Integer(key), condition);
					key = stream.readByte();
				}
				token = stream.readByte();
			}
			// The return still runs the finally block that closes the stream, but it skips the
			// side stat and selection refresh after the try; loadSave does both itself.
			if (append) {
				return;
			}
			Game.progressTotal = (byte)(3 + Board.sideCount);
			pulse();
			Board.drawMinimap();
			pulse();
			if (token == -13) {
				Board.neutralSide = 1;
			}
			if (!continuesBoard) {
				// On a fresh board every side in sideNames, not just the active ones, gets 100
				// funds, scores of 100 and 50, and 50 reserves. A continuing board keeps these and
				// raises sideCount to the larger of the file's count and the current one.
				for (byte side = 0; side < Board.sideNames.length; ++side) {
					ShapeDrawer.fundsBySide[side] = 100;
					Board.unitScores[side] = 100;
					Board.unitHalfScores[side] = 50;
					SaveManager.sideReserves[side] = 50;
				}
			}
			else {
				Board.sideCount = (byte)Math.max(sideCount, Board.sideCount);
			}
			pulse();
			// top up the active side list with sides not yet in it
			while (Board.sideCount > Board.activeSides.size()) {
				// Each pass adds the lowest side id not yet present, so sides from a continuing
				// board keep their places and new ones go at the end.
				for (byte newSideId = 0; newSideId < Board.sideNames.length; ++newSideId) {
					final Byte sideObj = new Byte(newSideId);
					if (!Board.activeSides.contains(sideObj)) {
						Board.activeSides.addElement(sideObj);
						break;
					}
				}
			}
			// Each active side, in list order, consumes one block of tagged sections ended by -12.
			// The player side gets kind 2 and the others 1 plus difficulty, unless a -16 section
			// replaces it.
			for (byte side = 0; side < Board.sideCount; ++side) {
				final byte sideId = (byte)Board.activeSides.elementAt(side);
				if (sideId == Board.playerSide) {
					Map.sideKinds[sideId] = 2;
				}
				else {
					Map.sideKinds[sideId] = (byte)(1 + Settings.difficulty);
				}
				int tag = stream.readByte();
				while (tag != -12) {
					switch (tag) {
						case -1: {
							byte token2 = stream.readByte();
							while (token2 != -12) {
								// The byte already read is the low byte of x; -12 in that place
								// ends the city list.
								final short x = (short)joinBytes(token2, stream.readByte());
								final short y = (short)joinBytes(stream.readByte(), stream.readByte());
								token2 = stream.readByte();
								final City city;
								if (token2 == -7) {
									// After -7, the name key is read as an offset past 34. For
									// example, a stored 2 gives key 36.
									final short nameKey = (short)(joinBytes(stream.readByte(), stream.readByte()) + 34);
									city = new City(sideId, x, y, (short)10, DataUtil.newCityName(nameKey));
									token2 = stream.readByte();
								}
								else {
									city = new City(sideId, x, y, (short)10, DataUtil.newCityName(sideId));
								}
								// -9 supplies a 3 by 3 grid read row by row, unlike the
								// column-major grids in save records.
								if (token2 == -9) {
									for (int row = 0; row < 3; ++row) {
										for (int col = 0; col < 3; ++col) {
											city.grid[row][col] = stream.readByte();
										}
									}
									token2 = stream.readByte();
								}
								// -22 lists side ids, each setting that bit in seenBy. The closing
								// -12 stays in token2, so it also ends the city list.
								if (token2 == -22) {
									for (token2 = stream.readByte(); token2 != -12; token2 = stream.readByte()) {
										city.seenBy = DataUtil.setBit(city.seenBy, token2, true);
									}
								}
								Board.addCity(city, -1);
								// Copies yields[0] into size only after addCity.
								city.size = city.yields[0];
							}
							break;
						}
						case -2: {
							byte token2 = stream.readByte();
							while (token2 != -12) {
								// x, y, type and status each come as a low-byte-first pair; type
								// and status are cast to byte, and homeId starts at 0.
								final Entity unit = new Entity(sideId, (short) joinBytes(token2, stream.readByte()), (short) joinBytes(stream.readByte(), stream.readByte()), (byte) joinBytes(stream.readByte(), stream.readByte()), (byte) joinBytes(stream.readByte(), stream.readByte()), (short) 0);
								Board.placeUnit(unit, -1);
								token2 = stream.readByte();
								// -19 lists seen-by side ids until -20, -21, -25 or -12. The first
								// three then set targetX, targetY and carrierId, in that order
								// only. Whatever byte remains starts the next unit, or ends the
								// list if it is -12.
								if (token2 == -19) {
									for (token2 = stream.readByte(); token2 != -20 && token2 != -21 && token2 != -25 && token2 != -12; token2 = stream.readByte()) {
										unit.seenBy = DataUtil.setBit(unit.seenBy, token2, true);
									}
								}
								if (token2 == -20) {
									unit.targetX = (short) joinBytes(stream.readByte(), stream.readByte());
									token2 = stream.readByte();
								}
								if (token2 == -21) {
									unit.targetY = (short) joinBytes(stream.readByte(), stream.readByte());
									token2 = stream.readByte();
								}
								if (token2 == -25) {
									unit.carrierId = (short) joinBytes(stream.readByte(), stream.readByte());
									token2 = stream.readByte();
								}
							}
							break;
						}
						case -18: {
							// Fills consecutive ban slots for this side from slot 0 until -12.
							int slotIndex = 0;
							for (int typeId = stream.readByte(); typeId != -12; ++slotIndex, typeId = stream.readByte()) {
								ShapeDrawer.bannedUnitTypes[sideId][slotIndex] = (byte)typeId;
							}
							break;
						}
						case -17: {
							int slotIndex = 0;
							for (int building = stream.readByte(); building != -12; ++slotIndex, building = stream.readByte()) {
								ShapeDrawer.bannedBuildings[sideId][slotIndex] = (byte)building;
							}
							break;
						}
						case -16: {
							// Replaces the default kind set above with the stored value plus
							// difficulty.
							Map.sideKinds[sideId] = (byte)(stream.readByte() + Settings.difficulty);
							break;
						}
						case -11: {
							// -11 and -10 set funds and unit score from a 16-bit value read
							// through a short cast.
							ShapeDrawer.fundsBySide[sideId] = (short)joinBytes(stream.readByte(), stream.readByte());
							break;
						}
						case -10: {
							Board.unitScores[sideId] = (short)joinBytes(stream.readByte(), stream.readByte());
							break;
						}
						case -4: {
							// Each listed building type gets this side's bit in
							// buildingOwners[type].
							for (int typeId = stream.readByte(); typeId != -12; typeId = stream.readByte()) {
								ShapeDrawer.buildingOwners[typeId] = DataUtil.setBit(ShapeDrawer.buildingOwners[typeId], sideId, true);
								// Every upgrade counts toward researchCounts[side] except type 12.
								// Granting a type also clears it from the side's first two card
								// slots.
								if (typeId != 12) {
									++SaveManager.researchCounts[sideId];
								}
								for (int slot = 0; slot < 2; ++slot) {
									if (ShapeDrawer.bannedBuildings[sideId][slot] == typeId) {
										ShapeDrawer.bannedBuildings[sideId][slot] = -1;
									}
								}
							}
							break;
						}
						case -5: {
							// Same as -4 but for unit types, using unitTypeOwners and the unit ban
							// slots.
							for (int typeId = stream.readByte(); typeId != -12; typeId = stream.readByte()) {
								ShapeDrawer.unitTypeOwners[typeId] = DataUtil.setBit(ShapeDrawer.unitTypeOwners[typeId], sideId, true);
								// Types 1, 2 and 3 do not add to researchCounts.
								if (typeId != 1 && typeId != 2 && typeId != 3) {
									++SaveManager.researchCounts[sideId];
								}
								for (int slot = 0; slot < 2; ++slot) {
									if (ShapeDrawer.bannedUnitTypes[sideId][slot] == typeId) {
										ShapeDrawer.bannedUnitTypes[sideId][slot] = -1;
									}
								}
							}
							break;
						}
						case -3: {
							// Rectangles are given by inclusive corners, so width and height are
							// end minus start plus one; 2,3 to 4,3 reveals a 3 by 1 area.
							for (short x = stream.readByte(); x != -12; x = stream.readByte()) {
								final short startX = (short)joinBytes((byte)x, stream.readByte());
								final short startY = (short)joinBytes(stream.readByte(), stream.readByte());
								final short endX = (short)joinBytes(stream.readByte(), stream.readByte());
								final short endY = (short)joinBytes(stream.readByte(), stream.readByte());
								Board.revealArea(startX, startY, endX - startX + 1, endY - startY + 1, sideId);
							}
							break;
						}
					}
					if (tag != -12) {
						tag = stream.readByte();
					}
					else {
						break;
					}
				}
				pulse();
			}
		}
		catch (Exception e) {
			// ignore
		}
		finally {
			if (stream != null) {
				try {
					stream.close();
				}
				catch (Exception e) {
					// ignore
				}
			}
		}
		// Runs whether reading finished or threw, but not after the append return. Column 16 of
		// sideStats is recomputed for each active side.
		for (byte i = 0; i < Board.sideCount; ++i) {
			final byte sideId = ((Byte)Board.activeSides.elementAt(i)).byteValue();
			Map.sideStats[sideId][16] = (short)Map.cityFrame(sideId);
		}
		// Restores the value dispatchAction saved, before refreshSelection may change it.
		Board.cursorMode = SaveManager.savedCursorMode;
		refreshSelection();
		// Only a continuing board resumes play here. Unless -26 was read, it also shows the orders
		// dialog with title 154.
		if (continuesBoard) {
			Board.resumeAfterPopup(true);
			if (!skipOrdersPopup) {
				showDialog((short)154);
			}
		}
	}

	/**
	 * Opens the options store, creating it if needed. In an existing store, record 1 gives one
	 * toggle per byte, true only for 1; its length sets how many toggles are read. A new store
	 * gets five empty records, ids 1 to 5: one for the toggles and four that saveGame fills per
	 * slot. Errors are ignored, so the toggles keep their current values.
	 */
	public static void loadOptions() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(OPTION_STORE, true);
			if (store.getNumRecords() > 0) {
				final byte[] record = store.getRecord(1);
				for (int i = 0; i < record.length; ++i) {
					Settings.toggles[i] = (record[i] == 1);
				}
			}
			else {
				store.addRecord(null, 0, 0);
				for (int i = 0; i <= 3; ++i) {
					store.addRecord(null, 0, 0);
				}
			}
		}
		catch (Exception e) {
			// ignore
		}
		finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			}
			catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * Runs one save or load action with the loading flags set, swallows any exception from it,
	 * then clears the flags and marks the board for redraw.
	 */
	static void dispatchAction(final byte action) {
		// Saved here because saveGame and loadDataFile restore cursorMode from this value.
		SaveManager.savedCursorMode = Board.cursorMode;
		Game.busy = true;
		Game.loading = true;
		Game.progress = 0;
		Game.progressTotal = 5;
		Game.frameCounter = 0;
		Game.inAction = true;
		try {
			switch (action) {
				case MODE_SAVE:
				case MODE_AUTOSAVE: {
					Game.loadingTextId = 302;
					saveGame();
					break;
				}
				case MODE_LOAD: {
					Game.loadingTextId = 301;
					loadSave();
					break;
				}
				case MODE_LOAD_DATA: {
					Game.loadingTextId = 301;
					loadDataFile(false);
					break;
				}
				case MODE_START_GAME: {
					Game.loadingTextId = 301;
					// A new game's progress total is 2 plus one per side.
					Game.progressTotal = (byte)(2 + Board.sideCount);
					Board.setUpBoard(Game.menuMode == 1 || Game.menuMode != 2);
					pulse();
					game.startGame(true);
					break;
				}
			}
		}
		catch (Exception e) {
			// ignore
		}
		Game.busy = false;
		Game.loading = false;
		Game.inAction = false;
		Board.paused = false;
		Board.redraw = true;
		System.gc();
	}

	/**
	 * Writes one save slot as four records, added in a fixed order so their ids line up with what
	 * loadSave reads: 1 is the header and per-side tables, 2 is the flattened cellFlags, 3 is
	 * every City and 4 is every Entity. The field order in each record must match loadSave
	 * exactly, because nothing in the bytes marks where a field starts.
	 */
	private static void saveGame() throws Exception {
		RecordStore store = null;
		final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(outputStream);
		try {
			try {
				// Deleting and recreating the slot's store makes record ids start again at 1, as
				// loadSave expects. The delete fails quietly when no store exists yet.
				RecordStore.deleteRecordStore(new StringBuffer().append(SaveManager.SAVE_PREFIX).append(SaveManager.slot).toString());
				Thread.sleep(100L);
			}
			catch (Exception e) {
				// ignore
			}
			store = RecordStore.openRecordStore(new StringBuffer().append(SaveManager.SAVE_PREFIX).append(SaveManager.slot).toString(), true);
			for (int i = 0; i < store.getNumRecords(); ++i) {
				store.deleteRecord(i);
			}
			pulse();
			// The first six bytes match loadSave's reads: loaded level, level index, cursor mode,
			// difficulty, side count and player index.
			dos.writeByte(Board.loadedLevel);
			dos.writeByte(Board.levelIndex);
			dos.writeByte(SaveManager.savedCursorMode);
			dos.writeByte(Settings.difficulty);
			dos.writeByte(Board.sideCount);
			// Stores playerKey as its index in Board.sideNames; loadSave maps it back through the
			// same array.
			dos.writeByte(indexOfSide(Board.playerKey));
			for (int i = 0; i < Board.sideCount; ++i) {
				dos.writeByte((byte)Board.activeSides.elementAt(i));
			}
			dos.writeByte(Board.neutralSide);
			dos.writeShort(Board.viewX);
			dos.writeShort(Board.viewY);
			dos.writeShort(Board.turnCounter);
			writeInts(Board.unitScores, dos);
			writeInts(ShapeDrawer.fundsBySide, dos);
			writeInts(Board.unitHalfScores, dos);
			writeInts(SaveManager.sideReserves, dos);
			dos.write(ShapeDrawer.unitTypeOwners);
			dos.write(ShapeDrawer.buildingOwners);
			dos.write(Map.sideKinds);
			writeShorts(SaveManager.researchCounts, dos);
			writeShorts(ShapeDrawer.researchKinds, dos);
			writeShorts(Board.researchTargets, dos);
			writeShorts(Board.researchPoints, dos);
			for (int col = 0; col < Map.sideStats[0].length; ++col) {
				for (int row = 0; row < Map.sideStats.length; ++row) {
					dos.writeShort(Map.sideStats[row][col]);
				}
			}
			writeGrid(ShapeDrawer.bannedBuildings, dos);
			writeGrid(ShapeDrawer.bannedUnitTypes, dos);
			// toByteArray copies the buffer and reset empties it, so the same stream is reused for
			// each record.
			byte[] data = outputStream.toByteArray();
			outputStream.reset();
			store.addRecord(data, 0, data.length);
			data = null;
			System.gc();
			pulse();
			// cellFlags skips the stream: it is written as one block of rows times columns bytes
			// through flattenGrid.
			data = new byte[Board.cellFlags.length * Board.cellFlags[0].length];
			flattenGrid(Board.cellFlags, data);
			store.addRecord(data, 0, data.length);
			data = null;
			System.gc();
			pulse();
			// One block per city with no count up front. loadSave reads blocks until end of
			// stream, so the record must end straight after the last block.
			for (Enumeration sideQueues = Board.citiesBySide.elements(); sideQueues.hasMoreElements();) {
				final Vector cityIds = (Vector)sideQueues.nextElement();
				for (int j = 0; j < cityIds.size(); ++j) {
					final City city = (City)Board.cellsById.get(cityIds.elementAt(j));
					// The name length is written as one byte, so city.name cannot hold more than
					// 127 bytes, or loadSave reads a negative array size.
					dos.writeByte(city.name.length);
					// The name is encoded in place only for writing and then decoded again with
					// -1, so the in-memory name is used unencoded afterwards.
					DataUtil.applyEncoding(city.name, 1);
					for (int k = 0; k < city.name.length; ++k) {
						dos.writeByte(city.name[k]);
					}
					DataUtil.applyEncoding(city.name, -1);
					// The rest follows loadSave's order: id, then side, x, y and size for the City
					// constructor, then the remaining fields.
					dos.writeShort(city.id);
					dos.writeByte(city.side);
					dos.writeShort(city.x);
					dos.writeShort(city.y);
					dos.writeShort(city.size);
					dos.writeByte(city.seenBy);
					dos.writeByte(city.productionType);
					dos.writeByte(city.productionOrder);
					dos.writeShort(city.unitWork);
					dos.writeShort(city.landmass);
					dos.writeByte(city.siteX);
					dos.writeByte(city.siteY);
					dos.writeByte(city.siteWork);
					writeGrid(city.grid, dos);
					dos.write(city.buildingCounts);
					writeShorts(city.yields, dos);
				}
			}
			data = outputStream.toByteArray();
			outputStream.reset();
			store.addRecord(data, 0, data.length);
			data = null;
			System.gc();
			// Each unit block is a fixed 24 bytes, so record 4's length is 24 times the unit
			// count.
			for (Enumeration sideUnits = Board.unitsBySide.elements(); sideUnits.hasMoreElements();) {
				final Vector unitQueue = (Vector)sideUnits.nextElement();
				for (int j = 0; j < unitQueue.size(); ++j) {
					final Entity unit = (Entity)Board.cellsById.get(unitQueue.elementAt(j));
					// Children are moved to the parent's position. The unit's id
					// is then moved to the front of this side's queue, so it is written before the
					// rest of that side's units.
					if (unit.cargo != null && unit.cargo.size() > 0) {
						for (byte k = 0; k < unit.cargo.size(); ++k) {
							final Entity child = Board.unitAt((short)unit.cargo.elementAt(k));
							child.x = unit.x;
							child.y = unit.y;
						}
						// This reorders the side's live queue in Board.unitsBySide, not a copy.
						unitQueue.removeElementAt(j);
						unitQueue.insertElementAt(new Short(unit.id), 0);
					}
				}
				for (int j = 0; j < unitQueue.size(); ++j) {
					final Entity unit = (Entity)Board.cellsById.get(unitQueue.elementAt(j));
					// The id is written where loadSave expects it, which it passes to
					// Board.placeUnit.
					dos.writeShort(unit.id);
					dos.writeByte(unit.side);
					dos.writeShort(unit.x);
					dos.writeShort(unit.y);
					dos.writeByte(unit.type);
					dos.writeByte(unit.status);
					dos.writeShort(unit.homeId);
					dos.writeByte(unit.seenBy);
					dos.writeShort(unit.targetX);
					dos.writeShort(unit.targetY);
					dos.writeShort(unit.carrierId);
					dos.writeByte(unit.moves);
					dos.writeByte(unit.workLeft);
					dos.writeShort(unit.experience);
					dos.writeByte(unit.landmass);
					dos.writeByte(unit.strength);
				}
			}
			data = outputStream.toByteArray();
			outputStream.reset();
			store.addRecord(data, 0, data.length);
			data = null;
			System.gc();
			pulse();
		}
		finally {
			// Runs even on failure, so cursorMode always goes back to the value saved by
			// dispatchAction.
			store.closeRecordStore();
			Board.cursorMode = SaveManager.savedCursorMode;
			Board.redraw = true;
		}
		pulse();
		try {
			store = RecordStore.openRecordStore(OPTION_STORE, false);
			// Slot summary: level id, then turnCounter's low byte and high byte; turn 300 gives 44
			// and 1.
			final byte[] option = { Board.loadedLevel, (byte)Board.turnCounter, (byte)(Board.turnCounter >> 8) };
			// Options record 1 holds the flags, so slot n uses record n + 1. loadOptions creates
			// records 2 to 5, which covers slots 1 to 4.
			store.setRecord(SaveManager.slot + 1, option, 0, option.length);
		}
		catch (Exception e) {
			// ignore
		}
		finally {
			try {
				store.closeRecordStore();
			}
			catch (Exception e) {
				// ignore
			}
		}
		try {
			store.closeRecordStore();
		}
		catch (Exception e) {
			// ignore
		}
		// Set only after the slot summary step, whether or not that step succeeded.
		Game.optionsDirty = true;
	}

	/**
	 * Writes each toggle as 1 or 0 into options record 1, the layout loadOptions reads. The store
	 * is opened without create, so it must already exist; failures are ignored.
	 */
	public static void saveOptions() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(OPTION_STORE, false);
			final byte[] record = new byte[Settings.toggles.length];
			for (byte i = 0; i < record.length; ++i) {
				record[i] = (byte)(Settings.toggles[i] ? 1 : 0);
			}
			store.setRecord(1, record, 0, record.length);
		}
		catch (Exception e) {
			// ignore
		}
		finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			}
			catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * Passes 9 plus the level index as the third argument, for example 12 for level 3, with 90 as
	 * the only entry of the short array.
	 */
	public static void showDialog(final short titleId) {
		Game.showPopup((byte)0, null, (short)(9 + Board.levelIndex), null, new short[] { 90 }, titleId);
	}
}
