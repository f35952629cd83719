/*
 * License card service over LicenseCardMapper. generate creates UNUSED cards, and blacklist and
 * markUsed change a card's status. requireOwned checks that a card number belongs to a given
 * tenant and industry. Errors are BizException 1001 for a missing card and 6028 for a mismatch.
 */
package com.telnelin.license.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.telnelin.common.support.BizException;
import com.telnelin.license.entity.LicenseCard;
import com.telnelin.license.mapper.LicenseCardMapper;
import com.telnelin.license.support.CardNoGen;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 卡密：生成 / 列表 / 拉黑 / 归属校验 / 激活。
 */
@Service
public class CardService {

    private final LicenseCardMapper cards;

    public CardService(LicenseCardMapper cards) {
        this.cards = cards;
    }

    /** 为客户的某行业生成 count 张未使用卡密。 */
    @Transactional
    public List<LicenseCard> generate(long tenantId, String industryCode, int count, int days, String tier) {
        // All inserts share one transaction, so a runtime failure part-way rolls back the cards
        // already inserted. A count of zero or less returns an empty list.
        List<LicenseCard> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            LicenseCard c = new LicenseCard();
            c.setCardNo(CardNoGen.next());
            c.setTenantId(tenantId);
            c.setIndustryCode(industryCode);
            c.setTier(tier);
            c.setDays(days);
            c.setStatus("UNUSED");
            c.setCreatedAt(LocalDateTime.now());
            // insert writes the generated id back into c, so the returned cards carry their ids.
            cards.insert(c);
            out.add(c);
        }
        return out;
    }

    public List<LicenseCard> list() {
        // Newest cards first, by descending id.
        return cards.selectList(new LambdaQueryWrapper<LicenseCard>().orderByDesc(LicenseCard::getId));
    }

    /** 拉黑：下一次心跳起生效。 */
    public void blacklist(long id, String reason) {
        LicenseCard c = cards.selectById(id);
        // Any status can be blacklisted, including USED, and a new reason overwrites an earlier
        // one.
        if (c == null) throw new BizException(1001, "卡密不存在");
        c.setStatus("BLACKLISTED");
        c.setBlacklistReason(reason);
        cards.updateById(c);
    }

    /** 按卡号查找；不存在返回 null。 */
    public LicenseCard findByNo(String cardNo) {
        // A null or blank number returns null without querying.
        if (cardNo == null || cardNo.isBlank()) return null;
        return cards.selectOne(new LambdaQueryWrapper<LicenseCard>().eq(LicenseCard::getCardNo, cardNo));
    }

    /** 卡密须属于该客户与行业，否则 6028；拉黑不在此拦截（下一次心跳判定）。 */
    public LicenseCard requireOwned(String cardNo, long tenantId, String industryCode) {
        LicenseCard c = findByNo(cardNo);
        // The null check keeps the != comparison from unboxing a null Long. Objects.equals treats
        // two null industry codes as a match.
        if (c == null || c.getTenantId() == null || c.getTenantId() != tenantId
                || !Objects.equals(c.getIndustryCode(), industryCode)) {
            throw new BizException(6028, "卡密与客户或行业不符");
        }
        return c;
    }

    /** 激活：UNUSED → USED。 */
    public void markUsed(LicenseCard card) {
        // Only UNUSED cards change, so repeated activation or a BLACKLISTED card leaves the row
        // and its usedAt untouched.
        if (!"UNUSED".equals(card.getStatus())) return;
        card.setStatus("USED");
        card.setUsedAt(LocalDateTime.now());
        cards.updateById(card);
    }

    /** 删除客户的全部卡密，返回删除数。 */
    public int removeByTenant(long tenantId) {
        // Returns 0 when the tenant has no cards.
        return cards.delete(new LambdaQueryWrapper<LicenseCard>().eq(LicenseCard::getTenantId, tenantId));
    }
}
