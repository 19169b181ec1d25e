/*
 * Turns the "do_action" extra of each broadcast into device commands. onReceive picks a layout
 * from MyAV's static tables and exits the process on MYAVCLOSE. It steps through the AVR input
 * table for INPUTTOGGLE and ?CURRENTINPUT, runs every layout's power buttons for ALLPOWERON and
 * ALLPOWEROFF, and otherwise looks up the named button, advancing toggle codes. Each resolved code
 * goes to handleCode, which either sends IR itself or hands the code to a CodeHandleThread. The IR
 * paths read the context field that onReceive stores.
 */
package com.ixveren.myav;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixveren.myav.ir.RemoteIrSender;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

public class NoteListener extends BroadcastReceiver {

	Context context;

	/**
	 * Each message gets its own CommandSendThread, so two messages started one after another have
	 * no guaranteed send order.
	 */
	private void startSendThread(String message, Context context) {
		Thread sendthread = new CommandSendThread(this, context,
				message);
		sendthread.start();
	}
	protected void connectSocket(int i) {
		// Sets the shared connection state and clears column 34 of layout i before the connect
		// thread starts.
		GlobalState.connectState = 9;
		System.out.println("ConnectSocket" + i);
		MyAV.layoutSettings[i][34] = "0";
		Thread connectthread = new SocketConnectThread(this, i);
		connectthread.start();
	}

	/**
	 * Looks up the "irda" system service and calls its write_irsend(String) by reflection. Nothing
	 * is sent when the service is absent or has no write_irsend. Any invocation failure ends the
	 * repeat loop.
	 */
	public void sendIrdaCommand(int times, int delay, String buttonid) {
	

		Object irdaService = context.getSystemService("irda");
		Method m = null;
		if (irdaService != null) {
			try {
				m = irdaService.getClass().getMethod("write_irsend", String.class);
			} catch (NoSuchMethodException e2) {
				e2.printStackTrace();
				return;
			}
			String rcode = MyAV.toIrdaCode(buttonid);

			// The sleep follows every send, including the last. For example, times 3 and delay 40
			// give three writes and about 120 ms in the loop.
			for (int i = 0; i < times; i++) {

				try {
					m.invoke(irdaService, rcode);
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					break;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					break;
				} catch (InvocationTargetException e) {
					e.printStackTrace();
					break;
				}
			}
		}
	}

	public void handleCode(String what, int layout, String code,
			int buttonid) {
		System.out.println("code==" + what + " tn==" + layout);
		// The flag is cleared again before this method returns, whether or not a started
		// CodeHandleThread has finished.
		MyAV.sendingCode = true;

		// Nothing is sent when the active layout or the given layout is 999, the value this code
		// treats as no layout.
		if (what != null && MyAV.activeLayout != 999 && layout != 999) {

			// IR is sent here only in control mode 2, for an "IR--" code from a button id below
			// 998 whose row 5 entry is set and not "0". Every other case goes to CodeHandleThread.
			if (MyAV.controlMode == 2 && what.contains("IR--") && buttonid < 998
					&& MyAV.buttonCodes[layout][5][buttonid] != null
					&& !MyAV.buttonCodes[layout][5][buttonid].equals("0")) {

				// The code splits on "--", so "IR--3--40--X" gives times 3, delay 40 and button X.
				// Both senders run when both are enabled.
				String[] irparams = code.split("--");
				if (MyAV.useIrdaService) {
					sendIrdaCommand(Integer.parseInt(irparams[1]),
							Integer.parseInt(irparams[2]), irparams[3]);
				}
				if (MyAV.useIrBlaster) {

					RemoteIrSender send = new RemoteIrSender();
					send.send(context, Integer.parseInt(irparams[1]),Integer.parseInt(irparams[2]),irparams[3], 999);
				}
		}else{
			

			Thread codehandlethread = new CodeHandleThread(this,
					what, code,  layout,  buttonid);
			codehandlethread.start();

			}
		}
		MyAV.sendingCode = false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		String what = intent.getStringExtra("do_action");
		System.out.println("Action=" + what + " MyAV");
		int layout = MyAV.currentLayout;
		if (what != null) {
			if (what.equals("VOLUP") || what.equals("VOLDOWN")
					|| what.equals("MUTE")) {
				// For VOLUP, VOLDOWN and MUTE, the AVR layout wins over the volume layout because
				// it is assigned second.
				if (MyAV.volumeLayout != 999) {
					layout = MyAV.volumeLayout;
				}
				if (MyAV.avrLayout != 999) {
					layout = MyAV.avrLayout;
				}
			}
			if (what.equals("MYAVCLOSE")) {
				layout = 999;
				// The process ends here, so the 999 set above never takes effect.
				System.exit(0);
			}
			if (layout != 999) {

				if (what.equals("INPUTTOGGLE")
						|| what.equals("?CURRENTINPUT")
						) {
					String currentinputname;
					if (MyAV.avrLayout != 999) {
						layout = MyAV.avrLayout;
						// An empty current input is reset to the first AVR input name. A null one
						// is kept, which leaves currentinputname null and skips the input search.
						if (MyAV.currentInput != null&&MyAV.currentInput.equals("")) {

							if(MyAV.avrInputs!=null){
								MyAV.currentInput=MyAV.avrInputs[1][0];
							}
						}
						System.out.println("currentinput==" + MyAV.currentInput);
						currentinputname = MyAV.currentInput;

					} else {
						currentinputname = MyAV.layoutSettings[MyAV.currentLayout][2];

					}

					if (currentinputname != null) {
						if (MyAV.avrInputs != null) {
							System.out.println("avrinputCODE==" + currentinputname);
							// Counts the leading non-null names in row 1 of the input table, at
							// most 35.
							int inputs = 0;
							for (int i1 = 0; i1 < 35; i1++) {

								if (MyAV.avrInputs[1][i1] != null) {
									inputs++;

								} else {
									break;
								}

							}
							// a completely filled input table counts as zero inputs
							if (inputs >= 35) {
								inputs = 0;
							}
							for (int i = 0; i < 35
									&& MyAV.avrInputs[1][i] != null; i++) {
								
								
								if (MyAV.avrInputs[1][i].equals(currentinputname)||MyAV.avrInputs[1][i].equals("NOAVR-"+MyAV.currentLayout)) {
									int nexti = i + 1;
									
									// Advancing wraps to the start. With three inputs and a match
									// at index 2, nexti becomes 3 and then 0. When inputs was
									// forced to 0, every toggle lands on index 0.
									if (nexti >= inputs) {
										nexti = 0;
									}
									// ?CURRENTINPUT re-sends the matched input instead of moving
									// to the next one.
									if(what.equals("?CURRENTINPUT")){
										nexti=i;
									}
									String buttonid = MyAV.avrInputs[1][nexti];
									MyAV.currentInput = buttonid;
									if(MyAV.avrLayout != 999){
										if(MyAV.layoutSettings[MyAV.avrLayout][3].equals("IR")){
											if(MyAV.irConnection != null){
												startSendThread("50028%@      "+MyAV.avrInputs[0][nexti], context);
											}
										}
									}
									System.out.println("T buttonid=="
											+ buttonid + " nexti==" + nexti
											+ " avrinputs.length=" + inputs);
									if (buttonid != null) {
										// "[HDMI1]" becomes "HDMI1" before the name is used as the
										// button to look up.
										buttonid = buttonid.replace("[", "")
												.replace("]", "");
										// the selected input's button is sent below
										what = buttonid;

										if(buttonid.equals("AVHOME")){
											startSendThread("50028%@     AVR HOME    ", context);
										}
										// currentLayout switches to the layout number in row 6.
										// The button lookup further down still uses the local
										// layout chosen earlier.
										if (MyAV.avrInputs[2][nexti] != null&& MyAV.avrInputs[6][nexti] != null) {
											MyAV.currentLayout = Integer.parseInt(MyAV.avrInputs[6][nexti]);
											String inputname;
											// Without an AVR layout, the name comes from the new
											// layout's column 2 and is also sent on its own. With
											// one, it comes from row 2 of the input table.
											if(MyAV.avrLayout == 999){
												inputname = MyAV.layoutSettings[MyAV.currentLayout][2];
												startSendThread("50028%@      "+inputname, context);
											}
											else{
												
												inputname = MyAV.avrInputs[2][nexti];
											}
											startSendThread("----"+inputname+"----"+MyAV.layoutSettings[MyAV.currentLayout][33], context);
											System.out.println("T inputname="+inputname+" buttonid==" + buttonid + " nexti==" + nexti
													+ " layout==" + MyAV.currentLayout+" "+MyAV.layoutSettings[MyAV.currentLayout][33]);
										}
									}
									break;
								}
							}

						}
					}
				}

				
				if (what.equals("ALLPOWEROFF")
						|| what.equals("ALLPOWERON")) {
					if (what.equals("ALLPOWERON")) {
						// Command 7 goes to each device that has an IP, has no added name, and
						// whose language is null or starts with langPrefix. The three lists are
						// read at index m, so they need at least devices.size() entries.
						if(MyAV.wifiPowerOnEnabled){
							for (int m = 0; m < MyAV.devices.size(); m++) {
								String ip = (String) MyAV.deviceIps.get(m);

								if (ip != null) {
									String lang = (String) MyAV.deviceLangs.get(m);
									String addedname = (String) MyAV.addedNames.get(m);

									boolean skip = false;
									if (lang == null) {
										skip = true;
									} else {
										if (lang.startsWith(MyAV.langPrefix)) {
											skip = true;
										}
									}
									if (skip && addedname == null) {
										MyAV.sendCommand(ip, 7, null);
									}
								}
							}
						}
					

					}
					if (what.equals("ALLPOWERON")) {
						// IR power-on uses the same language rule, without the added-name check,
						// and the same "--" code layout as handleCode.
						if (MyAV.controlMode == 2) {
							if(MyAV.irPowerOnEnabled){
								for (int m = 0; m < MyAV.devices.size(); m++) {

									String ircode = (String) MyAV.deviceIrCodes.get(m);

									if (ircode != null) {
										String lang = (String) MyAV.deviceLangs.get(m);
										boolean skip = false;
										if (lang == null) {
											skip = true;
										} else {
											if (lang.startsWith(MyAV.langPrefix)) {
												skip = true;
											}
										}
										if (skip) {
											String[] irparams = ircode.split("--");
											if (MyAV.useIrdaService) {
												sendIrdaCommand(Integer
														.parseInt(irparams[1]),
														Integer.parseInt(irparams[2]),
														irparams[3]);
											}
											if (MyAV.useIrBlaster) {

												RemoteIrSender send = new RemoteIrSender();
												send.send(this.context, Integer.parseInt(irparams[1]),Integer.parseInt(irparams[2]),irparams[3], 999);
											}
										}
									}
								}
							}
							

						}

					}
					// Scans at most 20 layouts, stopping at the first with no first button name in
					// row 2. Within a layout it scans at most 400 buttons, stopping at the first
					// null name.
					for (int i = 0; i < 20
							&& MyAV.buttonCodes[i][2][0] != null; i++) {

						for (int i1 = 0; i1 < 400
								&& MyAV.buttonCodes[i][2][i1] != null; i1++) {
							if (what.equals("ALLPOWEROFF")) {
								// Each power-off button is followed by a 250 ms sleep inside
								// onReceive.
								if (MyAV.buttonCodes[i][2][i1].equals("PWOFF")|| MyAV.buttonCodes[i][2][i1].equals("CECTVPWOFF") ||
										MyAV.buttonCodes[i][2][i1].equals("CECBDPWOFF")) {

									handleCode(MyAV.layoutSettings[i][5]
											+ MyAV.buttonCodes[i][0][i1]
											+ MyAV.layoutSettings[i][6], i,
											MyAV.buttonCodes[i][0][i1], i1);

									try {
										Thread.sleep(250L);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
							if (what.equals("ALLPOWERON")) {

								// PWON is sent with no pause, while the CEC power-on buttons sleep
								// 250 ms before sending.
								if (MyAV.buttonCodes[i][2][i1].equals("PWON")) {

									handleCode(MyAV.layoutSettings[i][5]
											+ MyAV.buttonCodes[i][0][i1]
											+ MyAV.layoutSettings[i][6], i,
											MyAV.buttonCodes[i][0][i1], i1);

								}
								if (MyAV.buttonCodes[i][2][i1].equals("CECTVPWON") || MyAV.buttonCodes[i][2][i1].equals("CECBDPWON")) {

									try {
										Thread.sleep(250L);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									handleCode(MyAV.layoutSettings[i][5]
											+ MyAV.buttonCodes[i][0][i1]
											+ MyAV.layoutSettings[i][6], i,
											MyAV.buttonCodes[i][0][i1], i1);

								}
							}

						}
					}


				} else if (layout != 999) {
					String code = "";
					int buttonid = 9999;
					// A button matches by its name or by "TV" plus the action, so MUTE also finds
					// TVMUTE.
					for (int i = 0; i < 400
							&& MyAV.buttonCodes[layout][2][i] != null; i++) {

						if (MyAV.buttonCodes[layout][2][i].equals(what)||MyAV.buttonCodes[layout][2][i].equals("TV"+what)) {
							buttonid = i;
							code = MyAV.buttonCodes[layout][0][i];
							// Row 9 remembers the last alternative sent. With "A%@B%@C", no memory
							// sends A, memory B sends C, and memory C wraps to A. A memory
							// matching no alternative leaves the whole unsplit code.
							if (code.contains("%@")) {
								String lasttogglecode = MyAV.buttonCodes[layout][9][buttonid];
								String[] toggles = code.split("%@");
								if (lasttogglecode == null || lasttogglecode.length() == 0) {
									code = toggles[0];
									MyAV.buttonCodes[layout][9][buttonid] = code;
								} else {
									int tno = toggles.length;
									for (int i1 = 0; i1 < tno; i1++) {
										if (toggles[i1].equals(lasttogglecode)) {
											if (i1 == tno - 1) {
												code = toggles[0];
												MyAV.buttonCodes[layout][9][buttonid] = code;
											} else {
												code = toggles[i1 + 1];
												MyAV.buttonCodes[layout][9][buttonid] = code;
											}
										}
									}

								}
								// The pattern selects the text between "${" and "}$". That text is
								// kept in toggleValue with the current time, and the marker is cut
								// from the code.
								if (code.contains("${")) {
									MyAV.toggleValue = MyAV.matchFirst("((?<=\\$\\{).*(?=\\}\\$))",code);
									code =code.replace("${"+MyAV.toggleValue+"}$", "");
									MyAV.toggleTime = new Date().getTime();
								}
								System.out.println("IS TOGGLE==" + code);
							}
							break;
						}
					}
					// Reached only with a non-null code, since code starts as "". With no matching
					// button, handleCode gets just the layout's prefix and suffix and buttonid
					// 9999.
					if (code != null) {

						handleCode(MyAV.layoutSettings[layout][5] + code
								+ MyAV.layoutSettings[layout][6], layout, code, buttonid);
						return;
					}

				}
			}

		}
	}

}
