// Stand-in for the app's native engine (not in this repository, served by no registry): a
// Robolectric shadow that serves each native method of Engine, handing it to the part of the
// stand-in's world that does that job (files, terminals, desktop, web, accounts, orgs, network,
// sync, diagnostics).
package net.melladex.stand;

import net.melladex.mobile.*;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Engine.class)
public class ShadowEngine {
  private static int next = 1;

  @Implementation
  protected static synchronized int __New() {
    return next++;
  }

  @Implementation
  protected String addAccount(String email, String password) throws Exception {
    return Accounts.addAccount(email, password);
  }

  @Implementation
  protected String addresses() throws Exception {
    return Accounts.addresses();
  }

  @Implementation
  protected String addAccountGoogle() throws Exception {
    return Accounts.addAccountGoogle();
  }

  @Implementation
  protected String answerJoin(String id, boolean accept) throws Exception {
    return OrgServer.answerJoin(id, accept);
  }

  @Implementation
  protected boolean answerTransfer(String answer) {
    return Files.answerTransfer(answer);
  }

  @Implementation
  protected void attachTun(int fd) throws Exception {
    Net.attachTun(fd);
  }

  @Implementation
  protected void cancelDownload() {
    Web.cancelDownload();
  }

  @Implementation
  protected void cancelFetch() {
    Files.cancelFetch();
  }

  @Implementation
  protected void cancelTransfer() {
    Files.cancelTransfer();
  }

  @Implementation
  protected String changePassword(String current, String next, boolean endOthers) throws Exception {
    return Accounts.changePassword(current, next, endOthers);
  }

  @Implementation
  protected String checkOwnTrafficIsOutsideTheTunnel() {
    return Net.checkOwnTrafficIsOutsideTheTunnel();
  }

  @Implementation
  protected String console() throws Exception {
    return OrgServer.console();
  }

  @Implementation
  protected String createJoinLink(String name, String role) throws Exception {
    return OrgServer.createJoinLink(name, role);
  }

  @Implementation
  protected void delete(String device) throws Exception {
    Net.delete(device);
  }

  @Implementation
  protected boolean detachTun() {
    return Net.detachTun();
  }

  @Implementation
  protected String diagCall(String method, String json) throws Exception {
    return Diag.diagCall(method, json);
  }

  @Implementation
  protected void diagListen(DiagListener listener) {
    World.it().diagListener = listener;
  }

  @Implementation
  protected String download(String url, String dir, String name, Progress progress) throws Exception {
    return Web.download(url, dir, name, progress);
  }

  @Implementation
  protected void dropDownload(String url, String dir, String name) throws Exception {
    Web.dropDownload(url, dir, name);
  }

  @Implementation
  protected String exportLogs(String logDir, String destDir) throws Exception {
    return Diag.exportLogs(logDir, destDir);
  }

  @Implementation
  protected String fetch(String peer, String path, String intoDir, String saveName, Progress progress) throws Exception {
    return Files.fetch(peer, path, intoDir, saveName, progress);
  }

  @Implementation
  protected String files(String peer, String action, String argsJson) throws Exception {
    return Files.files(peer, action, argsJson);
  }

  @Implementation
  protected void forgetAccount(String email) throws Exception {
    Accounts.forgetAccount(email);
  }

  @Implementation
  protected byte[] joinLinkQR(String linkURL) {
    return OrgServer.joinLinkQR(linkURL);
  }

  @Implementation
  protected String joinLinks() throws Exception {
    return OrgServer.joinLinks();
  }

  @Implementation
  protected String joinOrg(String link) throws Exception {
    return OrgServer.joinOrg(link);
  }

  @Implementation
  protected String joinRequests() throws Exception {
    return OrgServer.joinRequests();
  }

  @Implementation
  protected void networkChanged() {
    Syncer.networkChanged();
  }

  @Implementation
  protected void pauseDownload() {
    Web.pauseDownload();
  }

  @Implementation
  protected String peekJoin(String link) throws Exception {
    return OrgServer.peekJoin(link);
  }

  @Implementation
  protected void rdClose(String id) {
    Desk.rdClose(id);
  }

  @Implementation
  protected void rdInput(String id, String eventJSON) throws Exception {
    Desk.rdInput(id, eventJSON);
  }

  @Implementation
  protected void rdKeyframe(String id) {
    Desk.rdKeyframe(id);
  }

  @Implementation
  protected void rdListen(RdListener listener) {
    World.it().rdListener = listener;
  }

  @Implementation
  protected void rdOpen(String id, long fps, long kbps, long stageW, long stageH) throws Exception {
    Desk.rdOpen(id, fps, kbps, stageW, stageH);
  }

  @Implementation
  protected void rdRebox(String id, long fps, long kbps, long stageW, long stageH) throws Exception {
    Desk.rdRebox(id, fps, kbps, stageW, stageH);
  }

  @Implementation
  protected boolean rdSoundIsOn(String id) {
    return Desk.rdSoundIsOn(id);
  }

  @Implementation
  protected void rdSoundListen(RdSoundListener listener) {
    World.it().rdSoundListener = listener;
  }

  @Implementation
  protected void rdSoundOff(String id) {
    Desk.rdSoundOff(id);
  }

  @Implementation
  protected void rdSoundOn(String id, long kbps) throws Exception {
    Desk.rdSoundOn(id, kbps);
  }

  @Implementation
  protected void rdView(String id, long x, long y, long side, long gen) throws Exception {
    Desk.rdView(id, x, y, side, gen);
  }

  @Implementation
  protected void rename(String device, String name) throws Exception {
    Net.rename(device, name);
  }

  @Implementation
  protected String revokeJoinLink(String linkId) throws Exception {
    return OrgServer.revokeJoinLink(linkId);
  }

  @Implementation
  protected String sessCall(String peer, String method, String json) throws Exception {
    return Terms.sessCall(peer, method, json);
  }

  @Implementation
  protected void sessDrop(String peer) {
    Terms.sessDrop(peer);
  }

  @Implementation
  protected void sessKnock(String peer) {
    Terms.sessKnock(peer);
  }

  @Implementation
  protected void sessListen(SessListener listener) {
    World.it().sessListener = listener;
  }

  @Implementation
  protected void sessSend(String peer, String type, String json) throws Exception {
    Terms.sessSend(peer, type, json);
  }

  @Implementation
  protected void setAllFilesAccess(boolean granted) {
    Accounts.setAllFilesAccess(granted);
  }

  @Implementation
  protected void setDiagRecord(boolean enabled) throws Exception {
    Diag.setDiagRecord(enabled);
  }

  @Implementation
  protected void setKillSwitch(boolean enabled) throws Exception {
    Accounts.setKillSwitch(enabled);
  }

  @Implementation
  protected void setLanguage(String id) throws Exception {
    Accounts.setLanguage(id);
  }

  @Implementation
  protected void setLinkInfo(LinkInfo li) {
    World.it().linkInfo = li;
  }

  @Implementation
  protected void setLogSink(LogSink sink) {
    World.it().logSink = sink;
  }

  @Implementation
  protected String setMyTag(String tag) throws Exception {
    return OrgServer.setMyTag(tag);
  }

  @Implementation
  protected void setNameservers(Nameservers src) {
    World.it().nameservers = src;
  }

  @Implementation
  protected void setOfferExit(boolean enabled) throws Exception {
    Accounts.setOfferExit(enabled);
  }

  @Implementation
  protected void setPhoneFiles(PhoneFiles pf) {
    World.it().phoneFiles = pf;
  }

  @Implementation
  protected void setSyncListener(SyncListener listener) {
    World.it().syncListener = listener;
  }

  @Implementation
  protected void setTunRebuilder(TunRebuilder cb) {
    Net.setTunRebuilder(cb);
  }

  @Implementation
  protected void setUpstreamDNS(String addr) throws Exception {
    Net.setUpstreamDNS(addr);
  }

  @Implementation
  protected String settings() throws Exception {
    return World.it().settings.toString();
  }

  @Implementation
  protected String shares() throws Exception {
    return Net.shares();
  }

  @Implementation
  protected String state() throws Exception {
    return World.it().state();
  }

  @Implementation
  protected String status() {
    return Web.status();
  }

  @Implementation
  protected StatusMark statusIcon(long width, long frame, boolean waiting) throws Exception {
    return Web.statusIcon(width, frame, waiting);
  }

  @Implementation
  protected void stop() {
    World.it().stop();
  }

  @Implementation
  protected String syncAdd(String from, String dev, String to) throws Exception {
    return Syncer.syncAdd(from, dev, to);
  }

  @Implementation
  protected String syncList() {
    return Syncer.syncList();
  }

  @Implementation
  protected void syncMove(String id, String dev, String to) throws Exception {
    Syncer.syncMove(id, dev, to);
  }

  @Implementation
  protected void syncPause(String id, boolean paused) throws Exception {
    Syncer.syncPause(id, paused);
  }

  @Implementation
  protected String syncPreview(String from, String dev, String to) throws Exception {
    return Syncer.syncPreview(from, dev, to);
  }

  @Implementation
  protected String syncRecent(String id, long limit, boolean received) throws Exception {
    return Syncer.syncRecent(id, limit, received);
  }

  @Implementation
  protected void syncRemove(String id) throws Exception {
    Syncer.syncRemove(id);
  }

  @Implementation
  protected void syncResync(String id) throws Exception {
    Syncer.syncResync(id);
  }

  @Implementation
  protected void syncSendNow(String id) {
    Syncer.syncSendNow(id);
  }

  @Implementation
  protected void syncSetOnWifi(boolean onWifi) {
    Syncer.syncSetOnWifi(onWifi);
  }

  @Implementation
  protected void syncSetWifiOnly(boolean wifiOnly) throws Exception {
    Syncer.syncSetWifiOnly(wifiOnly);
  }

  @Implementation
  protected String syncUnsent(String id) throws Exception {
    return Syncer.syncUnsent(id);
  }

  @Implementation
  protected void syncWarned(String id) throws Exception {
    Syncer.syncWarned(id);
  }

  @Implementation
  protected String text(String key) {
    return World.text(key);
  }

  @Implementation
  protected String textWith(String key, String k1, String v1) {
    return World.textWith(key, v1);
  }

  @Implementation
  protected String textWith2(String key, String k1, String v1, String k2, String v2) {
    return World.textWith(key, v1, v2);
  }

  @Implementation
  protected byte[] thumb(String peer, String path) throws Exception {
    return Files.thumb(peer, path);
  }

  @Implementation
  protected long transfer(String from, String pathsJson, String toDev, String toDir, boolean move, String relayDir, TransferProgress progress) throws Exception {
    return Files.transfer(from, pathsJson, toDev, toDir, move, relayDir, progress);
  }

  @Implementation
  protected String tunRoutes() {
    return Net.tunRoutes();
  }

  @Implementation
  protected void tunnel(String device, boolean up) throws Exception {
    Net.tunnel(device, up);
  }

  @Implementation
  protected String updateOrg(String name, String tag) throws Exception {
    return OrgServer.updateOrg(name, tag);
  }

  @Implementation
  protected void useAccount(String email) throws Exception {
    Accounts.useAccount(email);
  }

  @Implementation
  protected String useOrg(String id) throws Exception {
    return OrgServer.useOrg(id);
  }

  @Implementation
  protected void watch(Watcher impl) {
    World.it().watcher = impl;
  }

  @Implementation
  protected FolderWatch watchFolder(String device, String dir, FolderChanged onChange) throws Exception {
    return Files.watchFolder(device, dir, onChange);
  }

}
